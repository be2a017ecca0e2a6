package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.runtime.MutableState
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.data.repository.TaskRepository

suspend fun saveTask(
    repository: LeadRepository,
    phoneNumber: String,
    taskRepository: TaskRepository,
    title: String,
    currentLeadId: MutableState<Long>
) {
    // A lead id of 0 means no lead has been stored for this number yet
    if (currentLeadId.value == 0L) {
        // The lead is created first because the task needs a lead id.
        val newLeadId = repository.insertOrUpdateLead(phoneNumber)
        currentLeadId.value = newLeadId
    }
    taskRepository.createTask(currentLeadId.value, title)
}
