package ev.mana.llm

/** Whether the model is ready to run. */
sealed interface LocalLlmAvailability {
    /** Ready to generate. */
    data object Available : LocalLlmAvailability
    /** The model has to be downloaded first. */
    data class RequiresDownload(val model: LocalLlmModel) : LocalLlmAvailability
    /** A download is in flight. `progress` is null when unknown. */
    data class Downloading(val progress: Double?) : LocalLlmAvailability
    /** The model can't run, for the given reason. */
    data class Unavailable(val reason: String) : LocalLlmAvailability

    /**
     * Only Available counts as ready, so Downloading is not ready even at full progress.
     */
    val isReady: Boolean get() = this is Available
}
