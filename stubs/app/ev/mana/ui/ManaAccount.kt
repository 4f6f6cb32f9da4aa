// Stand-in for the platform library ev.mana.ui's account pieces. Sign-in and the account service
// are not rebuilt: the avatar store holds no pictures, so avatars show the e-mail's initial; the
// token store keeps the access token in the app's private preferences.
package ev.mana.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.AuthStatus
import ev.mana.core.auth.TokenStore
import ev.mana.core.services.AccountClient
import io.ktor.client.HttpClient
import kotlinx.coroutines.launch

class ManaTokenStore(context: Context) : TokenStore {
    private val prefs = context.getSharedPreferences("mana-auth", Context.MODE_PRIVATE)
    override fun load(): String? = prefs.getString("token", null)
    override fun save(token: String?) = prefs.edit().putString("token", token).apply()
}

/** Profile pictures of the account service; the stand-in has none, so avatars fall back to initials. */
class ManaAvatarImageStore(private val http: HttpClient, private val auth: AuthClient) {
    fun initials(status: AuthStatus): String =
        (status as? AuthStatus.SignedIn)?.email?.firstOrNull()?.uppercase() ?: "?"
}

@Composable
fun ManaAccountAvatarButton(
    auth: AuthClient,
    avatarStore: ManaAvatarImageStore,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    val status by auth.status.collectAsState()
    Box(
        modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primary)
            .clickable(onClick = onClick).semantics { contentDescription = "Konto & Einstellungen" },
        contentAlignment = Alignment.Center,
    ) {
        Text(avatarStore.initials(status), color = MaterialTheme.colorScheme.onPrimary)
    }
}

/** The profile header (avatar, who is signed in), then the app's [leadingSections]. */
@Composable
fun ManaAccountScreen(
    auth: AuthClient,
    avatarStore: ManaAvatarImageStore,
    onBack: () -> Unit,
    onAccount: () -> Unit,
    leadingSections: @Composable () -> Unit,
) {
    val status by auth.status.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ManaTopBar(title = "Einstellungen", onBack = onBack)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ManaAccountAvatarButton(auth, avatarStore, onAccount, size = 56.dp)
            Text(
                (status as? AuthStatus.SignedIn)?.email ?: "Nicht angemeldet",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        leadingSections()
    }
}

/** Deletes the account; [onDeleted] follows a deletion that went through. */
@Composable
fun ManaAccountActions(account: AccountClient, onDeleted: () -> Unit) {
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    Column {
        OutlinedButton(
            onClick = {
                scope.launch {
                    runCatching { account.deleteAccount() }
                        .onSuccess { onDeleted() }
                        .onFailure { message = "Löschen fehlgeschlagen: ${it.message}" }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Konto löschen") }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
