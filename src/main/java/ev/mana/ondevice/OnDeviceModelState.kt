package ev.mana.ondevice

/**
 * UI lifecycle of an on-device model (download → ready → delete).
 */
sealed interface OnDeviceModelState {
    data object NotDownloaded : OnDeviceModelState
    /**
     * A null fraction or total means the size is not known yet.
     */
    data class Downloading(val fraction: Double?, val bytesRead: Long, val total: Long?) : OnDeviceModelState
    data object Ready : OnDeviceModelState
    data class Failed(val message: String) : OnDeviceModelState
}
