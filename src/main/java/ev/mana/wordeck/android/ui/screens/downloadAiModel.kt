/*
 * Suspends while the container's on-device manager fetches the model from the address
 * AppContainer.serverUrl builds out of ONDEVICE_MODEL_URL.
 */
package ev.mana.wordeck.android.ui.screens

import ev.mana.wordeck.android.di.AppContainer

/** Downloads the on-device model. */
internal suspend fun downloadAiModel(container: AppContainer) {
    container.onDeviceManager.download(AppContainer.serverUrl(AppContainer.ONDEVICE_MODEL_URL))
}
