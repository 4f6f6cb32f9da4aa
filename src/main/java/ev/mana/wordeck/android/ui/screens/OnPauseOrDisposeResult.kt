/*
 * A pause-or-dispose result for a resume/pause lifecycle effect, holding that effect's scope.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class OnPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // The cast's result is discarded, so its only effect is a ClassCastException when the
        // scope is not a LifecycleOwner.
        scope as LifecycleOwner
    }
}
