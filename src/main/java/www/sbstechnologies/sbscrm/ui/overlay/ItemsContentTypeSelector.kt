package www.sbstechnologies.sbscrm.ui.overlay

/** Content type selector for items: maps an index to the content type of the item at that index */
internal class ItemsContentTypeSelector(private val contentType: Function1<Any?, Any?>, private val items: Array<Any?>) : Function1<Int, Any?> {
   public override fun invoke(index: Int): Any? {
      // Throws ArrayIndexOutOfBoundsException for an index outside items; null results pass
      // through.
      return contentType.invoke(items[index])
   }
}
