/*
 * Index-based key lookup: takes items[index] and applies the given per-item key function to it.
 */
package www.sbstechnologies.sbscrm.ui.settings

class ItemKeyLambda(private val key: Function1<*, Any>, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        @Suppress("UNCHECKED_CAST") val block = key as Function1<Any, Any>
        return block(items[index])
    }
}
