package ev.mana.ondevice

/**
 * Rechen-Backend für das MediaPipe-LLM: [GPU] oder [CPU].
 */
enum class MediaPipeBackend { GPU, CPU }
