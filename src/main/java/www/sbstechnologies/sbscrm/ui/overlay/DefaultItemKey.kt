package www.sbstechnologies.sbscrm.ui.overlay

/** Yields no value for any item */
internal object DefaultItemKey : Function1<Any?, Any?> {
   /**
    * Returns null for every item, so no item gets its own key.
    */
   public override fun invoke(item: Any?): Any? {
      return null
   }
}
