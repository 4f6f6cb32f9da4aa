/*
 * Holds the key, provider, model and base URL, and falls back to the provider's defaults when the
 * model or URL is blank.
 */
package ev.mana.llm

/** The provider configuration for BYOK requests. */
data class ByokSettings(
    val apiKey: String,
    val provider: ByokProvider = ByokProvider.OPENAI,
    val model: String = "",
    val baseUrl: String = "",
) {
    val isConfigured: Boolean get() = apiKey.isNotBlank()
    val effectiveModel: String get() = model.ifBlank { provider.defaultModel }
    /**
     * Trailing slashes are trimmed from either source, so "x/v1/" becomes "x/v1".
     */
    val effectiveBaseUrl: String
        get() = baseUrl.ifBlank { provider.defaultBaseUrl }.trimEnd('/')
}
