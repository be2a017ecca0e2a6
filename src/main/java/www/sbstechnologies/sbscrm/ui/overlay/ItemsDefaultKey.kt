/*
 * Maps a list index to key of that item; bad indexes throw.
 */
package www.sbstechnologies.sbscrm.ui.overlay

class ItemsDefaultKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
