package www.sbstechnologies.sbscrm.ui.overlay

/** Default content type for list items: every item maps to null. */
private object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item gives them all one shared content type.
     */
    override fun invoke(unused: Any?): Nothing? = null
}
