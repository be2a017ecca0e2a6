/*
 * Draws one task from a list as a full-width rounded surface. Its color, icon and title decoration
 * all follow the task's completed flag. Tapping it calls the toggle callback with the task and the
 * opposite of its current flag. The click lambda is remembered, keyed on the callback and the
 * task, and the row layout sits in a separate private composable.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import www.sbstechnologies.sbscrm.data.entity.TaskEntity

/** Row content of the task list: a clickable surface that toggles the task. */
internal class TaskItemContent(
    private val items: List<TaskEntity>,
    private val onToggleTask: (TaskEntity, Boolean) -> Unit
) {

    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Indexes items directly, so an index outside the list throws; it must come from the same
        // list this class was built with.
        val task = items[index]
        // Keying on the task value means a changed task, for example one whose completed flag went
        // from false to true, gets a fresh lambda that sends false rather than a stale true.
        val toggleTask = remember(onToggleTask, task) {
            toggleTaskAction(onToggleTask, task)
        }

        Surface(
            onClick = toggleTask,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = if (task.completed) {
                MaterialTheme.colorScheme.surfaceContainerLow
            } else {
                MaterialTheme.colorScheme.surfaceContainerHigh
            },
            content = {
                taskEntityContent(task)
            }
        )
    }
}

/** A tap flips the task's done state. */
private fun toggleTaskAction(onToggleTask: (TaskEntity, Boolean) -> Unit, task: TaskEntity): () -> Unit =
    { onToggleTask(task, !task.completed) }

@Composable
private fun taskEntityContent(task: TaskEntity) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(if (task.completed) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        // Only completed tasks get a strike-through; open ones pass null and keep the default text
        // decoration.
        Text(task.title, textDecoration = if (task.completed) TextDecoration.LineThrough else null)
    }
}
