package www.sbstechnologies.sbscrm.ui.overlay

import www.sbstechnologies.sbscrm.data.repository.TaskRepository

internal suspend fun setTaskCompleted(
    taskRepository: TaskRepository,
    taskId: Long,
    completed: Boolean
) {
    // completed is passed through as given, so one call marks or unmarks.
    taskRepository.setCompleted(taskId, completed)
}
