/*
 * Turns a list index into an item key by applying key to items[index].
 */
package www.sbstechnologies.sbscrm.ui.overlay

class ItemsKeyLambda(
    internal val key: (Any?) -> Any?,
    internal val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
