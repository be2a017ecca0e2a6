package www.sbstechnologies.sbscrm.ui.overlay

/** Key selector for items: maps an index to the key of the item at that index */
internal class ItemsKeySelector(private val key: Function1<Any?, Any?>, private val items: Array<Any?>) : Function1<Int, Any?> {
   public override fun invoke(index: Int): Any? {
      // Index must lie within items, otherwise ArrayIndexOutOfBoundsException.
      return key.invoke(items[index])
   }
}
