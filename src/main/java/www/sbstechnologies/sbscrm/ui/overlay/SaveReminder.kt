package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.runtime.MutableState
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.data.repository.ReminderRepository

suspend fun saveReminder(
    repository: LeadRepository,
    phoneNumber: String,
    reminderRepository: ReminderRepository,
    triggerAt: Long,
    message: String,
    currentLeadId: MutableState<Long>
) {
    // A lead id of 0 means no lead has been stored for this number yet
    if (currentLeadId.value == 0L) {
        // Unlike saveLeadAndNote, no contact name is passed here.
        val newLeadId = repository.insertOrUpdateLead(phoneNumber)
        currentLeadId.value = newLeadId
    }
    // The new lead id is kept in currentLeadId, so later saves attach to the same lead.
    reminderRepository.createReminder(currentLeadId.value, triggerAt, message)
}
