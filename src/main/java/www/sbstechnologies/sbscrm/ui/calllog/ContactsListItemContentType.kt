package www.sbstechnologies.sbscrm.ui.calllog

/**
 * Same index adapter as ContactsListItemKey, but for the content-type function.
 */
class ContactsListItemContentType(private val contentType: Function1<ContactUiModel, Any?>, private val items: List<ContactUiModel>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
