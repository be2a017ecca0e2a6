package www.sbstechnologies.sbscrm.ui.overlay

/** Maps a list index to the key of the item at that index. */
private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
