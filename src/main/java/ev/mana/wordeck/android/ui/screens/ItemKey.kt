/*
 * Turns a per-item key function into a per-index one over items.
 */
package ev.mana.wordeck.android.ui.screens

private class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
