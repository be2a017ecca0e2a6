/*
 * A function that ignores its argument and always returns null, shared through one INSTANCE that
 * @JvmField exposes as a static field.
 */
package www.sbstechnologies.sbscrm.ui.overlay

class ItemsNullLambdaA : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = ItemsNullLambdaA()
    }
}
