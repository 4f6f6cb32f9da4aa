/*
 * Turns a per-item content-type function into a per-index one by looking each index up in items.
 */
package ev.mana.wordeck.android.ui.screens

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
