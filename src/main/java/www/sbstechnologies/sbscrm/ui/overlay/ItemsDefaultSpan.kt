/*
 * Span lambda that returns null for every item it is given.
 */
package www.sbstechnologies.sbscrm.ui.overlay

object ItemsDefaultSpan : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
