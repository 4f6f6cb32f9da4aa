package ev.mana.ondevice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ev.mana.llm.LocalLlmModel

/** The on-device model with what its [state] allows: download, its progress, delete, retry. */
@Composable
fun OnDeviceModelCard(
    model: LocalLlmModel,
    state: OnDeviceModelState,
    onDownload: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(model.displayName, style = MaterialTheme.typography.titleMedium)
            Text("ca. ${model.approxBytes / 1_000_000} MB", style = MaterialTheme.typography.bodySmall)
            when (state) {
                OnDeviceModelState.NotDownloaded ->
                    Button(onClick = onDownload, content = OnDeviceModelCardLabels.download)
                is OnDeviceModelState.Downloading -> {
                    state.fraction?.let { f -> LinearProgressIndicator(progress = { f.toFloat() }, modifier = Modifier.fillMaxWidth()) }
                    Text(
                        state.fraction?.let { "Lädt… ${(it * 100).toInt()} %" } ?: "Lädt… ${state.bytesRead / 1000} kB",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                OnDeviceModelState.Ready -> {
                    Text("Bereit — läuft auf dem Gerät.", color = MaterialTheme.colorScheme.primary)
                    OutlinedButton(onClick = onDelete, content = OnDeviceModelCardLabels.delete)
                }
                is OnDeviceModelState.Failed -> {
                    Text(state.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    Button(onClick = onDownload, content = OnDeviceModelCardLabels.retry)
                }
            }
        }
    }
}
