package ev.mana.llm

/**
 * Curated on-device model catalogue. All entries are `.task` bundles.
 *
 * The Gemma entries have no direct download URL. The Qwen2.5 and Phi-4 entries
 * are text-only and carry a direct download URL.
 */
enum class LocalLlmModel(
    val id: String,
    val displayName: String,
    val fileName: String,
    val approxBytes: Long,
    val contextTokens: Int,
    val supportsVision: Boolean,
    /** Where to obtain the model. */
    val sourceHint: String,
    /** Direct download URL (null = none known). */
    val directUrl: String? = null,
) {
    /**
     * Gemma entries leave directUrl null, so sourceHint is the only way to obtain them.
     */
    GEMMA3_1B(
        "gemma3-1b-it", "Gemma 3 1B", "gemma3-1b-it-int4.task",
        580_911_104L, 4096, supportsVision = false,
        sourceHint = "https://huggingface.co/litert-community/Gemma3-1B-IT"
    ),
    /**
     * The two Gemma 3n entries are the only ones with supportsVision set to true.
     */
    GEMMA3N_E2B(
        "gemma3n-e2b-it", "Gemma 3n E2B", "gemma-3n-E2B-it-int4.task",
        3_250_585_600L, 4096, supportsVision = true,
        sourceHint = "https://huggingface.co/google/gemma-3n-E2B-it-litert-preview"
    ),
    GEMMA3N_E4B(
        "gemma3n-e4b-it", "Gemma 3n E4B", "gemma-3n-E4B-it-int4.task",
        4_613_734_400L, 4096, supportsVision = true,
        sourceHint = "https://huggingface.co/google/gemma-3n-E4B-it-litert-preview"
    ),

    // Qwen2.5 text-only instructs, downloadable via a direct resolve URL.
    QWEN25_0_5B(
        "qwen2.5-0.5b-it", "Qwen2.5 0.5B", "Qwen2.5-0.5B-Instruct_multi-prefill-seq_q8_ekv1280.task",
        572_522_496L, 1280, supportsVision = false,
        sourceHint = "https://huggingface.co/litert-community/Qwen2.5-0.5B-Instruct (Apache-2.0, ungated)",
        directUrl = "https://huggingface.co/litert-community/Qwen2.5-0.5B-Instruct/resolve/main/Qwen2.5-0.5B-Instruct_multi-prefill-seq_q8_ekv1280.task"
    ),
    /**
     * In the Qwen2.5 and Phi-4 entries, contextTokens equals the number after "ekv" in the file
     * name, for example 1280 for the 0.5B entry.
     */
    QWEN25_1_5B(
        "qwen2.5-1.5b-it", "Qwen2.5 1.5B", "Qwen2.5-1.5B-Instruct_multi-prefill-seq_q8_ekv4096.task",
        1_598_556_720L, 4096, supportsVision = false,
        sourceHint = "https://huggingface.co/litert-community/Qwen2.5-1.5B-Instruct (Apache-2.0, ungated)",
        directUrl = "https://huggingface.co/litert-community/Qwen2.5-1.5B-Instruct/resolve/main/Qwen2.5-1.5B-Instruct_multi-prefill-seq_q8_ekv4096.task"
    ),

    // Phi-4-mini, text-only, 4k-context variant; roughly 3.9 GB on disk.
    PHI4_MINI(
        "phi4-mini-it", "Phi-4 mini", "Phi-4-mini-instruct_multi-prefill-seq_q8_ekv4096.task",
        3_910_050_199L, 4096, supportsVision = false,
        sourceHint = "https://huggingface.co/litert-community/Phi-4-mini-instruct (MIT, ungated)",
        directUrl = "https://huggingface.co/litert-community/Phi-4-mini-instruct/resolve/main/Phi-4-mini-instruct_multi-prefill-seq_q8_ekv4096.task"
    ),
    /**
     * This semicolon ends the entry list and is required before the companion object.
     */
    ;

    companion object {
        /**
         * Matching ignores case, so "GEMMA3-1B-IT" resolves to GEMMA3_1B. An unknown id yields
         * null. The first match wins, so ids must stay distinct even when case is ignored.
         */
        fun fromId(id: String): LocalLlmModel? = entries.find { it.id.equals(id, ignoreCase = true) }
    }
}
