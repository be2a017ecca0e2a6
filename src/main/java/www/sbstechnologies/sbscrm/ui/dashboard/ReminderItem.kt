/*
 * Holds one upcoming reminder with its lead's contact details for display.
 */
package www.sbstechnologies.sbscrm.ui.dashboard

data class ReminderItem(
    val id: Long,
    val contactName: String,
    val phoneNumber: String,
    val message: String?,
    val triggerAt: Long,
    val category: String
)
