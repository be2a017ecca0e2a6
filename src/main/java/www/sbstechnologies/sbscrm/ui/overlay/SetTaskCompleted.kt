/*
 * Sets or clears a task's completed flag by id through the task repository.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import www.sbstechnologies.sbscrm.data.repository.TaskRepository

internal suspend fun setTaskCompleted(
    taskRepository: TaskRepository,
    taskId: Long,
    completed: Boolean
) {
    taskRepository.setTaskCompleted(taskId, completed)
}
