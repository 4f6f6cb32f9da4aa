/*
 * A key function that maps every item, null included, to null.
 */
package ev.mana.wordeck.android.ui.screens

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
