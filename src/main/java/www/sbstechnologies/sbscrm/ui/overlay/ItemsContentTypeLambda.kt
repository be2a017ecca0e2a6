/*
 * Turns a list index into a content type by applying contentType to the item at that index.
 */
package www.sbstechnologies.sbscrm.ui.overlay

class ItemsContentTypeLambda(
    internal val contentType: (Any?) -> Any?,
    internal val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
