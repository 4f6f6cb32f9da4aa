/*
 * Renders the body of a review card in Compose: the prompt always, and once revealed is true, a
 * divider followed by the answer. For cards of type "typing" that have a stored TypingMatch, it
 * adds the typed input with a coloured verdict. All state is read from the passed MutableState
 * objects, so changes made elsewhere recompose this content.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ev.mana.tokens.Mana
import ev.mana.wordeck.android.data.DueCard
import ev.mana.wordeck.domain.TypingMatch

/** Prompt, then once revealed the answer and — for typing cards — how the typed input matched. */
private class ReviewAnswerContent(
    private val prompt: String,
    private val answer: String,
    private val due: DueCard,
    private val revealed: MutableState<Boolean>,
    private val typingResult: MutableState<TypingMatch?>,
    private val typed: MutableState<String>,
) {
    /**
     * As an operator invoke, the object can be called like a composable function inside a parent
     * layout.
     */
    @Composable operator fun invoke() {
        Text(
            prompt,
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )
        // Before the reveal, only the prompt is shown.
        if (revealed.value) {
            Spacer(Modifier.height(16.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            Spacer(Modifier.height(16.dp))
            Text(
                answer,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // Both checks matter here. Non-typing cards never show a verdict, and a typing card
            // with a null result shows only the answer.
            if (due.card.type == "typing" && typingResult.value != null) {
                Spacer(Modifier.height(8.dp))
                // Only CORRECT and CLOSE get their own label. Every other TypingMatch value falls
                // through to the "falsch" label in the error colour.
                val (label, color) =
                    when (typingResult.value) {
                        TypingMatch.CORRECT -> "richtig ✓" to Mana.colors.success
                        TypingMatch.CLOSE -> "fast (Tippfehler)" to Mana.colors.warning
                        else -> "falsch ✗" to MaterialTheme.colorScheme.error
                    }
                // The typed text is shown as stored, untrimmed. For example, "Haus" with CLOSE
                // renders "deine Eingabe: Haus — fast (Tippfehler)".
                Text(
                    "deine Eingabe: ${typed.value} — $label",
                    style = MaterialTheme.typography.bodyMedium,
                    color = color,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
