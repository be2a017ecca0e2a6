/*
 * Function that ignores its argument and returns null for every input.
 */
package www.sbstechnologies.sbscrm.ui.settings

class NullItemKeyLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
