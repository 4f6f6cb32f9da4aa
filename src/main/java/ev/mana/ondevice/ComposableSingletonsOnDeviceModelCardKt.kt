package ev.mana.ondevice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label lambda is created once in this object and shared by every caller.
 */
object ComposableSingletonsOnDeviceModelCardKt {
    internal val lambda1: @Composable RowScope.() -> Unit = { Text("Herunterladen") }

    internal val lambda2: @Composable RowScope.() -> Unit = { Text("Entfernen") }

    internal val lambda3: @Composable RowScope.() -> Unit = { Text("Erneut versuchen") }
}
