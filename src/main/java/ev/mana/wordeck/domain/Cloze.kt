package ev.mana.wordeck.domain

/**
 * Cloze helpers for Anki-style `{{cN::word}}` / `{{cN::word::hint}}` syntax. One card may
 * carry multiple gaps tagged with different cluster ids; each cluster id maps to one
 * sub-index.
 *
 * Render contract: when prompting for cluster N, every other gap is shown as its word and
 * the gaps of cluster N are blanked. An optional hint (`::hint`) is shown in place of the
 * blank for the cluster being asked.
 */
object Cloze {
    // Matches `{{cN::word}}` or `{{cN::word::hint}}`. Captures the cluster id, the word, and
    // the optional hint. The hint group is null when absent. Word and hint may contain
    // anything except `}`; the lazy word match lets the `::hint` part be captured separately.
    private val CLUSTER_RE = Regex("""\{\{c(\d+)::([^}]*?)(?:::([^}]*?))?\}\}""")

    /** Sorted, de-duplicated list of cluster ids that appear in [text]. */
    fun extractClusterIds(text: String): List<Int> =
        CLUSTER_RE.findAll(text)
            .mapNotNull { it.groupValues[1].toIntOrNull() }
            .filter { it >= 1 }
            .toSortedSet()
            .toList()

    /**
     * Number of sub-cards this template produces. Each cluster id becomes a sub-card; a text
     * with no cloze returns 0.
     */
    fun subIndexCount(text: String): Int = extractClusterIds(text).size

    /** Cluster id for sub-index [subIndex] (0-based), or null when out of range / no clozes. */
    fun clusterIdForSubIndex(text: String, subIndex: Int): Int? =
        extractClusterIds(text).getOrNull(subIndex)

    /**
     * Hint string attached to a specific cluster, or null. If multiple clozes share a cluster
     * id but only some carry a hint, the first non-empty hint wins.
     */
    fun hintForCluster(text: String, clusterId: Int): String? {
        // Matches are scanned in text order, so with several hinted gaps in one cluster the
        // earliest one supplies the hint.
        for (m in CLUSTER_RE.findAll(text)) {
            // Leading zeros parse away, so c01 counts as cluster 1; an id too long for Int parses
            // to null and never matches.
            if (m.groupValues[1].toIntOrNull() != clusterId) continue
            val hint = m.groups[3]?.value
            // An empty hint, as in {{c1::w::}}, is skipped like a missing one.
            if (!hint.isNullOrEmpty()) return hint
        }
        return null
    }

    /**
     * Returns [text] with every cloze whose cluster isn't [activeClusterId] replaced by its
     * answer (just the word, delimiters stripped). The active cluster's cloze is replaced by
     * `[hint]` when a hint exists, or `[…]` as a generic placeholder when it doesn't.
     */
    fun renderPrompt(text: String, activeClusterId: Int): String =
        CLUSTER_RE.replace(text) { m ->
            val id = m.groupValues[1].toIntOrNull()
            // The lazy word stops at the first ::, so {{c1::a::b::c}} gives word "a" and hint
            // "b::c".
            val word = m.groupValues[2]
            val hint = m.groups[3]?.value
            // An id too long for Int is null here and is always shown as its word.
            if (id != activeClusterId) word
            else if (!hint.isNullOrEmpty()) "[$hint]" else "[…]"
        }

    /** Answer view: every cloze becomes its bare word — what's behind every blank. */
    fun renderAnswer(text: String): String =
        CLUSTER_RE.replace(text) { it.groupValues[2] }
}
