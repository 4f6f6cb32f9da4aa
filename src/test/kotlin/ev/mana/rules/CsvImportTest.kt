/*
 * Checks how CsvImport.parse splits CSV text into Rows with a normalised card type, and how
 * fieldsFor maps a Row to the fields of its type.
 */
package ev.mana.rules

import ev.mana.wordeck.android.data.CsvImport
import ev.mana.wordeck.android.data.CsvImport.Row
import org.junit.Assert.assertEquals
import org.junit.Test

class CsvImportTest {
    @Test fun aHeaderIsDroppedOnlyWhenBothCellsAreLabels() {
        // The leading BOM is stripped, and the row is dropped because both cells are known labels.
        assertEquals(listOf(Row("a", "b", "basic")), CsvImport.parse("\uFEFFFrage,Antwort\na,b"))
        // Only "front" is a label, so the first row stays as a card.
        assertEquals(listOf(Row("front", "x", "basic"), Row("a", "b", "basic")), CsvImport.parse("front,x\na,b"))
    }

    @Test fun quotingLineEndingsAndBlankRowsFollowCsv() {
        // Covers doubled quotes inside quotes, CRLF inside a quoted cell, blank rows and
        // whitespace-only rows being dropped, a bare \r ending a row, and a third column setting
        // the type.
        val rows = CsvImport.parse("\"a, \"\"b\"\"\",\"zwei\r\nzeilen\"\r\n\r\n,\n , \nc,d\rlast,row,cloze")
        assertEquals(listOf(Row("a, \"b\"", "zwei\r\nzeilen", "basic"), Row("c", "d", "basic"), Row("last", "row", "cloze")), rows)
        // A row with a single column yields no card.
        assertEquals(emptyList<Row>(), CsvImport.parse("nur eine spalte\n \n"))
    }

    @Test fun typesAreNormalisedAndGiveTheirFields() {
        // Case, underscores and missing hyphens are normalised, and an unknown type such as quiz
        // falls back to basic.
        val types = CsvImport.parse("a,b,Multiple_Choice\na,b,basicreverse\na,b,TYPING\na,b,quiz").map { it.type }
        assertEquals(listOf("multiple-choice", "basic-reverse", "typing", "basic"), types)
        // A cloze row keeps only its text, so the second cell is not used.
        assertEquals(mapOf("text" to "{{c1::x}}"), CsvImport.fieldsFor(Row("{{c1::x}}", "", "cloze")))
        assertEquals(mapOf("front" to "q", "answer" to "a"), CsvImport.fieldsFor(Row("q", "a", "typing")))
        assertEquals(mapOf("front" to "q", "back" to "a"), CsvImport.fieldsFor(Row("q", "a", "basic-reverse")))
    }
}
