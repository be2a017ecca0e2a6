/*
 * Pairs a task entity with contact name, phone, category and status strings.
 */
package www.sbstechnologies.sbscrm.ui.tasks

data class TaskItem(
    val task: www.sbstechnologies.sbscrm.data.entity.TaskEntity,
    val contactName: String,
    val phoneNumber: String,
    val category: String,
    val status: String
)
