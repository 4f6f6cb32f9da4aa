package ev.mana.ondevice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label lambda is created once in this object and shared by every caller.
 */
object OnDeviceModelCardLabels {
    internal val download: @Composable RowScope.() -> Unit = { Text("Herunterladen") }

    internal val delete: @Composable RowScope.() -> Unit = { Text("Entfernen") }

    internal val retry: @Composable RowScope.() -> Unit = { Text("Erneut versuchen") }
}
