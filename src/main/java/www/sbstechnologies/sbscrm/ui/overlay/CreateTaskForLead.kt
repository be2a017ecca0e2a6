/*
 * Creates a task for a phone number's lead. When the shared id is still 0, it first stores a lead
 * and keeps the returned id so later calls reuse it.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.runtime.MutableState
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.data.repository.TaskRepository

internal suspend fun createTaskForLead(
    repository: LeadRepository,
    phoneNumber: String,
    taskRepository: TaskRepository,
    title: String,
    currentLeadId: MutableState<Long>
) {
    if (currentLeadId.value == 0L) {
        currentLeadId.value = repository.insertOrUpdateLead(phoneNumber)
    }
    taskRepository.createTask(currentLeadId.value, title)
}
