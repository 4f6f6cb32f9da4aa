/*
 * Checks how cloze markup is parsed into clusters, prompts, hints and answers, and how a typed
 * answer is graded as correct, close or wrong.
 */
package ev.mana.rules

import ev.mana.wordeck.domain.Cloze
import ev.mana.wordeck.domain.Typing
import ev.mana.wordeck.domain.TypingMatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ClozeTypingTest {
    /**
     * c2 appears twice and c0 never counts as a cluster. c01 is read as cluster 1, because the
     * cluster 1 prompt blanks it too.
     */
    private val text = "{{c2::Madrid::Stadt}} liegt in {{c1::Spanien}}, {{c2::am Manzanares}}; {{c0::nie}} {{c01::eins}}"

    @Test fun clustersAreCountedOncePerIdFromOneUp() {
        // The ids come out sorted and unique, so the repeated c2 is counted once.
        assertEquals(listOf(1, 2), Cloze.extractClusterIds(text))
        assertEquals(2, Cloze.subIndexCount(text))
        assertEquals(0, Cloze.subIndexCount("ohne Lücke"))
        // A sub index is a zero-based position in the sorted ids: 1 maps to cluster 2, and 2 is
        // out of range.
        assertEquals(2, Cloze.clusterIdForSubIndex(text, 1))
        assertNull(Cloze.clusterIdForSubIndex(text, 2))
    }

    @Test fun aPromptBlanksOnlyItsClusterAndShowsItsFirstHint() {
        // The blanked cluster shows its first hint in brackets. Its other occurrence without a
        // hint shows […], and all other clusters show their text.
        assertEquals("[Stadt] liegt in Spanien, […]; nie eins", Cloze.renderPrompt(text, 2))
        assertEquals("Madrid liegt in […], am Manzanares; nie […]", Cloze.renderPrompt(text, 1))
        assertEquals("Stadt", Cloze.hintForCluster(text, 2))
        // The empty hint of the first occurrence is skipped, and a hint keeps any later "::" as
        // text.
        assertEquals("b::c", Cloze.hintForCluster("{{c1::a::}} {{c1::a::b::c}}", 1))
        assertEquals("Madrid liegt in Spanien, am Manzanares; nie eins", Cloze.renderAnswer(text))
    }

    @Test fun typedAnswersMatchIgnoringCaseSpaceAndAccentsWithinAFifthOfEdits() {
        assertEquals(TypingMatch.CORRECT, Typing.check(" CAFÉ ", "cafe"))
        assertEquals(TypingMatch.CORRECT, Typing.check("Hündin", "Hund", aliases = "Rüde, Hündin"))
        // One missing letter out of 7 is within a fifth, so the answer is close.
        assertEquals(TypingMatch.CLOSE, Typing.check("gracas", "gracias"))
        assertEquals(TypingMatch.CLOSE, Typing.check("schmetterlin", "Schmetterling"))
        // Three deletions out of 13 letters exceed 13/5 = 2.6 edits, so the answer is wrong.
        assertEquals(TypingMatch.WRONG, Typing.check("schmeterln", "Schmetterling"))
        // A blank answer with blank aliases never matches, even blank input.
        assertEquals(TypingMatch.WRONG, Typing.check("", " ", aliases = " , "))
    }
}
