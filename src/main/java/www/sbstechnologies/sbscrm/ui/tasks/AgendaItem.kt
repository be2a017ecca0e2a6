/*
 * Models an agenda entry as either a task or a reminder; because the class is sealed, a when over
 * it can cover both cases without an else branch.
 */
package www.sbstechnologies.sbscrm.ui.tasks

sealed class AgendaItem {
    abstract val id: Long
    /**
     * Nullable, so callers must handle items with no lead.
     */
    abstract val lead: www.sbstechnologies.sbscrm.data.entity.LeadEntity?

    data class Task(
        override val id: Long,
        override val lead: www.sbstechnologies.sbscrm.data.entity.LeadEntity?,
        val title: String,
        val isDone: Boolean
    ) : AgendaItem()

    data class Reminder(
        override val id: Long,
        override val lead: www.sbstechnologies.sbscrm.data.entity.LeadEntity?,
        val time: Long,
        val note: String?,
        val isOverdue: Boolean
    ) : AgendaItem()
}
