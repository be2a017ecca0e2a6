/*
 * Completes one reminder by id, as a thin suspend wrapper over the reminder repository.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import www.sbstechnologies.sbscrm.data.repository.ReminderRepository

internal suspend fun markReminderDone(
    reminderRepository: ReminderRepository,
    reminderId: Long
) {
    reminderRepository.completeReminder(reminderId)
}
