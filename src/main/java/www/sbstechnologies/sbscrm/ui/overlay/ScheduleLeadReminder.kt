/*
 * Stores a reminder for a phone number's lead and then schedules its delivery, creating the lead
 * first when the shared id is 0.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import android.content.Context
import androidx.compose.runtime.MutableState
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.data.repository.ReminderRepository
import www.sbstechnologies.sbscrm.util.ReminderScheduler

internal suspend fun scheduleLeadReminder(
    repository: LeadRepository,
    phoneNumber: String,
    reminderRepository: ReminderRepository,
    triggerAt: Long,
    message: String,
    context: Context,
    currentLeadId: MutableState<Long>
) {
    if (currentLeadId.value == 0L) {
        currentLeadId.value = repository.insertOrUpdateLead(phoneNumber)
    }
    // Storing comes before scheduling because the scheduler needs the id that the repository
    // returns for the new reminder.
    val reminderId = reminderRepository.createReminder(currentLeadId.value, triggerAt, message)
    ReminderScheduler.scheduleReminder(context, reminderId, currentLeadId.value, message, triggerAt)
}
