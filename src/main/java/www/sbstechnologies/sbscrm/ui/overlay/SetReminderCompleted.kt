/*
 * Marks one reminder complete by passing its id to the reminder repository's completeReminder.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import www.sbstechnologies.sbscrm.data.repository.ReminderRepository

/**
 * Suspending, so it must be called from a coroutine or another suspend function.
 */
suspend fun setReminderCompleted(reminderRepository: ReminderRepository, reminderId: Long) {
    reminderRepository.completeReminder(reminderId)
}
