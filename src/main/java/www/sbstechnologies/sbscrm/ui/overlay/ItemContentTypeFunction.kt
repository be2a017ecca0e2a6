package www.sbstechnologies.sbscrm.ui.overlay

/** Maps a list index to the content type of the item at that index. */
private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
