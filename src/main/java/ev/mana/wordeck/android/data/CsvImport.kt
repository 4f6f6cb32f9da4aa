package ev.mana.wordeck.android.data

/**
 * Parses CSV flashcard text: optional header row, one card per line, first
 * two columns are the question (front) and answer (back), an optional third
 * column carries a card type name.
 */
object CsvImport {

    /** A single parsed card row. */
    data class Row(val front: String, val back: String, val type: String)

    /** Header tokens recognised on the first row, English and German. */
    private val headerTokens = setOf(
        "front", "back", "question", "answer",
        "vorderseite", "rückseite", "rueckseite", "frage", "antwort",
    )

    /** Card type ids recognised in the type column. */
    private val knownTypes = setOf(
        "basic", "basic-reverse", "cloze", "typing", "multiple-choice",
    )

    /** Parse raw spreadsheet text into cleaned rows. */
    fun parse(raw: String): List<Row> {
        /**
         * Strip a leading byte-order mark so the first header cell still matches its label.
         */
        val text = raw.removePrefix("\uFEFF")
        if (text.isBlank()) return emptyList()
        var rows = parseFields(text)
        // Drop a leading header row when the first two cells are recognisable labels.
        val first = rows.firstOrNull()
        /**
         * Both cells must be labels; a row where only one matches is kept as a card.
         */
        if (first != null && first.size >= 2 &&
            first[0].trim().lowercase() in headerTokens &&
            first[1].trim().lowercase() in headerTokens
        ) {
            rows = rows.drop(1)
        }
        return rows.mapNotNull { cols ->
            if (cols.size < 2) return@mapNotNull null
            val front = cols[0].trim()
            val back = cols[1].trim()
            // A row with one side blank is kept; only fully blank pairs are skipped.
            if (front.isEmpty() && back.isEmpty()) return@mapNotNull null
            // A missing or unrecognised type falls back to "basic".
            val type = if (cols.size >= 3) normalizeType(cols[2].trim()) else "basic"
            Row(front, back, type)
        }
    }

    /** Build the type-specific fields map for a card. */
    fun fieldsFor(row: Row): Map<String, String> = when (row.type) {
        "cloze" -> mapOf("text" to row.front)
        "typing", "multiple-choice" -> mapOf("front" to row.front, "answer" to row.back)
        else -> mapOf("front" to row.front, "back" to row.back)
    }

    private fun normalizeType(raw: String): String {
        // Case and underscores are folded, so "Multiple_Choice" becomes "multiple-choice".
        val t = raw.lowercase().replace('_', '-')
        return when {
            t in knownTypes -> t
            t == "basicreverse" -> "basic-reverse"
            t == "multiplechoice" -> "multiple-choice"
            else -> "basic"
        }
    }

    /**
     * Split CSV text into rows of unquoted fields. Handles `"` quoting (with
     * `""` as an escaped quote), embedded commas and newlines inside quoted
     * cells, and CR/LF line endings.
     */
    private fun parseFields(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var field = StringBuilder()
        var row = mutableListOf<String>()
        var inQuotes = false
        var i = 0
        val n = text.length
        fun endField() { row.add(field.toString()); field = StringBuilder() }
        // A blank line yields one empty field and is dropped, but ",," is kept as three empty
        // cells.
        fun endRow() { endField(); if (row.any { it.isNotEmpty() } || row.size > 1) rows.add(row); row = mutableListOf() }
        while (i < n) {
            val c = text[i]
            if (inQuotes) {
                if (c == '"') {
                    // A doubled quote inside a quoted cell adds one literal quote and skips the
                    // second.
                    if (i + 1 < n && text[i + 1] == '"') { field.append('"'); i++ }
                    else inQuotes = false
                } else field.append(c)
            } else {
                when (c) {
                    '"' -> inQuotes = true
                    ',' -> endField()
                    '\r' -> { endRow(); if (i + 1 < n && text[i + 1] == '\n') i++ }
                    '\n' -> endRow()
                    else -> field.append(c)
                }
            }
            i++
        }
        // Flush the trailing field/row (no terminating newline).
        endField()
        // Unlike endRow, a trailing row of only empty cells is discarded.
        if (row.any { it.isNotEmpty() }) rows.add(row)
        return rows
    }
}
