/*
 * Pairs a reminder entity with contact name, phone number and category strings.
 */
package www.sbstechnologies.sbscrm.ui.tasks

data class ReminderItem(
    val reminder: www.sbstechnologies.sbscrm.data.entity.ReminderEntity,
    val contactName: String,
    val phoneNumber: String,
    val category: String
)
