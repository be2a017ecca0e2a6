package www.sbstechnologies.sbscrm.ui.calllog

// Tipo de conteúdo padrão dos itens: sempre nulo
object ContactsListNullContentType : Function1<Any?, Nothing?> {
    /**
     * Used as a content-type function: null for every item puts all items in one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
