package www.sbstechnologies.sbscrm.ui.overlay

import www.sbstechnologies.sbscrm.data.repository.TaskRepository

/**
 * The same call both marks a task completed and clears that mark.
 */
suspend fun setTaskCompleted(taskRepository: TaskRepository, taskId: Long, completed: Boolean) {
    taskRepository.setCompleted(taskId, completed)
}
