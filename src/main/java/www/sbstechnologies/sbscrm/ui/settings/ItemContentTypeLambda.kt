/*
 * Turns a per-item content-type function into an index-based one by first looking up the item at
 * that index.
 */
package www.sbstechnologies.sbscrm.ui.settings

class ItemContentTypeLambda(private val contentType: Function1<*, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        @Suppress("UNCHECKED_CAST") val block = contentType as Function1<Any?, Any?>
        return block(items[index])
    }
}
