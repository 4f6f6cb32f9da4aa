package ev.mana.wordeck.android.ui.screens

import ev.mana.wordeck.android.di.AppContainer

/** Downloads the on-device model. */
internal suspend fun downloadAiModel(container: AppContainer) {
    // Always fetches this one fixed model file; no other model is offered.
    container.onDeviceManager.download(
        "https://huggingface.co/litert-community/Qwen2.5-0.5B-Instruct/resolve/main/Qwen2.5-0.5B-Instruct_multi-prefill-seq_q8_ekv1280.task"
    )
}
