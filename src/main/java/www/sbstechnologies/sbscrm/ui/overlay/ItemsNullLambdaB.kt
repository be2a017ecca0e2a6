/*
 * Same null-returning function as its sibling, with its own shared INSTANCE exposed to Java as a
 * static field.
 */
package www.sbstechnologies.sbscrm.ui.overlay

class ItemsNullLambdaB : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = ItemsNullLambdaB()
    }
}
