/*
 * Maps a list index to contentType of that item; out-of-range indexes throw.
 */
package www.sbstechnologies.sbscrm.ui.overlay

class ItemsDefaultContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
