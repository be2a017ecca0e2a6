/*
 * Turns a per-contact key function into an index-based key lookup over items.
 */
package www.sbstechnologies.sbscrm.ui.calllog

class ContactsListItemKey(private val key: Function1<ContactUiModel, Any?>, private val items: List<ContactUiModel>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
