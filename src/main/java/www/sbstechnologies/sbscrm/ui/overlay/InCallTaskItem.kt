/*
 * Renders one row of a lazy task list on demand: the object holds the task list and a toggle
 * callback, and invoke draws the task at the given index. The checkbox only reports the new
 * checked value back through onToggleTask with that task, so the row changes only after the caller
 * updates the list and recomposes.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration

import www.sbstechnologies.sbscrm.data.entity.TaskEntity

/**
 * One row of the in-call task list: a checkbox that toggles the task and its title,
 * struck through once the task is completed.
 */
class InCallTaskItem(
    internal val items: List<TaskEntity>,
    internal val onToggleTask: (TaskEntity, Boolean) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val task = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keyed on the callback and the task, so the same handler instance is reused across
            // recompositions until either of them changes.
            val onCheckedChange = remember(onToggleTask, task) {
                { checked: Boolean -> onToggleTask(task, checked) }
            }
            // A controlled checkbox: it always shows task.completed, whatever the user last
            // tapped.
            Checkbox(
                checked = task.completed,
                onCheckedChange = onCheckedChange
            )
            // Null leaves incomplete titles undecorated.
            val taskDecoration = if (task.completed) TextDecoration.LineThrough else null
            // weight(1f) gives the title all the width left after the checkbox.
            Text(
                text = task.title,
                modifier = Modifier.weight(1.0f),
                textDecoration = taskDecoration,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
