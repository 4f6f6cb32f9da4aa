/*
 * Runs a review session over the due cards of one deck, or of every deck, loaded from the app's
 * repository, showing one card at a time with German labels. A launched effect fills the card
 * queue. While it is null a spinner shows, and once the index passes the end a finish screen
 * shows. Otherwise the current card's front and back are worked out from its type, per-card state
 * is reset whenever the index changes, and the answer controls set revealed to true, which swaps
 * them for the rating buttons. Grading writes the rating through the repository and only then
 * advances the index.
 */
package ev.mana.wordeck.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ev.mana.tokens.Mana
import ev.mana.wordeck.android.WordeckApp
import ev.mana.wordeck.android.data.DueCard
import ev.mana.wordeck.domain.Cloze
import ev.mana.wordeck.domain.FSRSRating
import ev.mana.wordeck.domain.Typing
import ev.mana.wordeck.domain.TypingMatch
import kotlinx.coroutines.launch

/** Deck id that reviews every due card across all decks. */
const val ALL_DECKS = "__all__"

/**
 * Reviews the due cards one at a time — type-in, multiple-choice, cloze
 * (sub-index drives which cloze), basic-reverse (flipped) and basic (tap to
 * reveal) — and grades each one with FSRS.
 */
@Composable
fun ReviewScreen(deckId: String, onDone: () -> Unit) {
  val context = LocalContext.current
  // The cast to WordeckApp is remembered, so the repository is looked up once rather than on every
  // recomposition.
  val repo = remember { (context.applicationContext as WordeckApp).container.repo }
  val scope = rememberCoroutineScope()

  // Null means "not loaded yet", which is kept apart from an empty list meaning "nothing due".
  var cards by remember { mutableStateOf<List<DueCard>?>(null) }
  // Position in the queue. Reaching the queue size ends the session.
  var index by remember { mutableIntStateOf(0) }
  var revealed by remember { mutableStateOf(false) }
  var input by remember { mutableStateOf("") }
  var typingResult by remember { mutableStateOf<TypingMatch?>(null) }
  // Text of the chosen multiple-choice option, compared against back after reveal.
  var picked by remember { mutableStateOf<String?>(null) }
  // Null for cards that are not multiple-choice, and also before the per-card effect has run.
  var choices by remember { mutableStateOf<List<String>?>(null) }
  // True while a grade is being written, so further rating taps are dropped.
  var grading by remember { mutableStateOf(false) }

  // Keyed on deckId, so a different deck reloads the queue and restarts at the first card.
  // ALL_DECKS selects the cross-deck query.
  LaunchedEffect(deckId) {
    cards = if (deckId == ALL_DECKS) repo.dueCardsAll() else repo.dueCards(deckId)
    index = 0
  }

  // Copied into a local val so the null check smart-casts, which a delegated var does not allow.
  val queue = cards
  if (queue == null) {
    Center { CircularProgressIndicator() }
    return
  }
  // Covers both an empty queue and a finished one. With 0 cards the screen says nothing is due,
  // and with 5 cards and index 5 it says the session is done.
  if (index >= queue.size) {
    Center {
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
          if (queue.isEmpty()) "Nichts fällig 🎉" else "Session fertig 🎉",
          style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(16.dp))
        Button(onClick = onDone) { Text("Zurück") }
      }
    }
    return
  }

  val due = queue[index]
  val fields = repo.parseFields(due.card.fieldsJson)
  val type = due.card.type
  // Only cloze cards read the text field.
  val text = fields["text"].orEmpty()
  // Typing and multiple-choice cards treat the answer field as the back, which is the value
  // checked against.
  val (front, back) = when (type) {
    "typing", "multiple-choice" -> (fields["front"].orEmpty() to fields["answer"].orEmpty())
    "cloze" -> {
      // The card's sub-index selects which cloze cluster is blanked. If no cluster maps to it,
      // cluster 0 is used.
      val cid = Cloze.clusterIdForSubIndex(text, due.subIndex) ?: 0
      Cloze.renderPrompt(text, cid) to Cloze.renderAnswer(text)
    }
    "basic-reverse" -> if (due.subIndex == 1) (fields["back"].orEmpty() to fields["front"].orEmpty())
    else (fields["front"].orEmpty() to fields["back"].orEmpty())
    else -> fields["front"].orEmpty() to fields["back"].orEmpty()
  }

  // reset per card; build the MC option set once per card (stable while revealed)
  LaunchedEffect(index, due.card.id) {
    revealed = false; input = ""; typingResult = null; picked = null
    // Shuffling inside the effect fixes the option order for the card, so recompositions do not
    // reorder the buttons. The options are the correct answer plus the repository's distractors.
    choices = if (due.card.type == "multiple-choice") {
      val distractors = repo.distractors(due.card.deckId, due.card.id)
      (listOf(back) + distractors).shuffled()
    } else null
  }

  // basic/cloze reveal on tap; type-in & multiple-choice reveal via their controls
  val canFlip = !revealed && type != "typing" && type != "multiple-choice"

  // Rating buttons only appear once the card is revealed, so grade always acts on the card
  // currently shown.
  fun grade(rating: FSRSRating) {
    // A second tap before the card is graded is ignored, so no card is graded twice or skipped.
    if (grading) return
    // Set before launching, so a second tap in the same frame already sees true.
    grading = true
    scope.launch {
      repo.gradeReview(due.card.id, due.subIndex, rating)
      // The index only moves after gradeReview returns. The change re-keys the per-card effect,
      // which clears the reveal and input state.
      index += 1
      grading = false
    }
  }

  Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Shows a 1-based position, so index 0 of 12 cards reads "Karte 1 / 12".
    Text(
      "Karte ${index + 1} / ${queue.size} · ${due.card.type}",
      Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium,
    )

    Box(
      Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp),
      contentAlignment = Alignment.Center,
    ) {
      // Passing null leaves the card non-clickable, so typing and multiple-choice cards can't be
      // revealed by tapping the card.
      StudyCardSurface(onClick = if (canFlip) ({ revealed = true }) else null) {
        Text(
          text = if (revealed) back else front,
          textAlign = TextAlign.Center,
          style = MaterialTheme.typography.headlineSmall,
        )
        // Feedback appears only after Prüfen has set a result for a typing card.
        if (revealed && due.card.type == "typing" && typingResult != null) {
          Text(
            when (typingResult) {
              TypingMatch.CORRECT -> "✓ exakt"
              TypingMatch.CLOSE -> "≈ fast! Lösung: $back"
              else -> "✗ Lösung: $back"
            },
            Modifier.padding(top = 8.dp),
            color = when (typingResult) {
              TypingMatch.CORRECT -> Mana.colors.success
              TypingMatch.CLOSE -> Mana.colors.warning
              else -> MaterialTheme.colorScheme.error
            },
            textAlign = TextAlign.Center,
          )
        }
      }
    }

    // answer controls, then the FSRS rating buttons once revealed
    Column(
      Modifier.fillMaxWidth().imePadding().padding(top = 16.dp, bottom = 8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      if (!revealed) {
        if (type == "typing") {
          OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            label = { Text("Antwort tippen") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
          )
          // Typing.check sets an exact, close or wrong result, and that result picks the message
          // and colour shown on the card.
          Button(
            onClick = {
              typingResult = Typing.check(input, back)
              revealed = true
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = BUTTON_SHAPE,
          ) { Text("Prüfen") }
        } else if (type == "multiple-choice") {
          (choices ?: listOf(back)).forEach { opt ->
            OutlinedButton(
              onClick = { picked = opt; revealed = true },
              modifier = Modifier.fillMaxWidth().height(52.dp),
              shape = BUTTON_SHAPE,
            ) { Text(opt) }
          }
        } else {
          Button(
            onClick = { revealed = true },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = BUTTON_SHAPE,
          ) { Text("Aufdecken") }
        }
      } else {
        // Needs a pick, since picked is the only way a multiple-choice card gets revealed here.
        if (type == "multiple-choice" && picked != null) {
          // Uses plain string equality against back, so any option with the same text as the
          // answer counts as right.
          val ok = picked == back
          Text(
            (if (ok) "richtig ✓ (" else "falsch ✗ (gewählt: ") + picked + ")",
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            color = if (ok) Mana.colors.success else MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center,
          )
        }
        // Emits one button per entry in RATINGS, in list order.
        RATINGS.forEach { (rating, label) ->
          RatingButton(rating = rating, label = label, onClick = { grade(rating) })
        }
      }
    }
  }
}

/**
 * List order is the on-screen order of the rating buttons, from AGAIN at the top to EASY at the
 * bottom.
 */
private val RATINGS = listOf(
  FSRSRating.AGAIN to "Nochmal",
  FSRSRating.HARD to "Schwer",
  FSRSRating.GOOD to "Gut",
  FSRSRating.EASY to "Leicht",
)
private val CARD_SHAPE = RoundedCornerShape(14.dp)
private val BUTTON_SHAPE = RoundedCornerShape(12.dp)

@Composable
private fun StudyCardSurface(
  onClick: (() -> Unit)?,
  content: @Composable () -> Unit,
) {
  // The card is at most 384 dp wide and fixed at 5:7, so at full width it is about 384 × 537.6 dp.
  Box(
    Modifier
      .widthIn(max = 384.dp)
      .aspectRatio(5f / 7f)
      .shadow(12.dp, CARD_SHAPE)
      .background(MaterialTheme.colorScheme.surface, CARD_SHAPE)
      .border(1.dp, MaterialTheme.colorScheme.outline, CARD_SHAPE)
      .then(
        if (onClick != null) {
          // With indication set to null, no ripple is drawn. The click label names the action for
          // accessibility services.
          Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClickLabel = "Antwort zeigen",
            onClick = onClick,
          )
        } else {
          // When there is no handler, an empty Modifier is chained, which adds no click behaviour.
          Modifier
        },
      ),
    contentAlignment = Alignment.Center,
  ) {
    // Lets long content scroll inside the fixed-ratio card instead of being clipped.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(24.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      content()
    }
  }
}

/** Gut is a filled button; the other ratings are outlined and tinted with
 * their accent color (alpha-06 fill, alpha-40 border). */
@Composable
private fun RatingButton(rating: FSRSRating, label: String, onClick: () -> Unit) {
  val modifier = Modifier.fillMaxWidth().height(52.dp)
  // GOOD is the only filled button, which sets it apart from the other three ratings.
  if (rating == FSRSRating.GOOD) {
    Button(onClick = onClick, modifier = modifier, shape = BUTTON_SHAPE) {
      Text(label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
  } else {
    // AGAIN uses the theme's error colour, HARD the warning colour and EASY the success colour.
    // GOOD never reaches this branch.
    val accent = when (rating) {
      FSRSRating.AGAIN -> MaterialTheme.colorScheme.error
      FSRSRating.HARD -> Mana.colors.warning
      else -> Mana.colors.success // EASY
    }
    OutlinedButton(
      onClick = onClick,
      modifier = modifier,
      shape = BUTTON_SHAPE,
      colors = ButtonDefaults.outlinedButtonColors(
        containerColor = accent.copy(alpha = 0.06f),
        contentColor = accent,
      ),
      border = BorderStroke(1.dp, accent.copy(alpha = 0.4f)),
    ) {
      Text(label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
  }
}

/**
 * Shared full-screen centred box used by the loading and finished states.
 */
@Composable
private fun Center(content: @Composable () -> Unit) {
  Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) { content() }
}
