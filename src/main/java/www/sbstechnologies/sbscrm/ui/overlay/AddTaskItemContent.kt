/*
 * Renders the entry at a given index of a list of label strings as a filled assist chip, and
 * tapping the chip passes that label to the add-task callback. The click lambda comes from a
 * top-level helper and is remembered per callback and label. Recomposition reuses it until either
 * of those changes.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Suggestion chip that adds a task with the given label. */
internal class AddTaskItemContent(
    private val items: List<String>,
    private val onAddTask: (String) -> Unit
) {

    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Indexes the list directly, so an index outside items throws; callers must take indices
        // from the same list.
        val actionLabel = items[index]
        val addTask = remember(onAddTask, actionLabel) {
            addTaskAction(onAddTask, actionLabel)
        }

        AssistChip(
            onClick = addTask,
            label = { addTaskLabel(actionLabel) },
            leadingIcon = { Icon(Icons.Filled.Add, contentDescription = null) },
            colors = AssistChipDefaults.assistChipColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                labelColor = MaterialTheme.colorScheme.onSecondaryContainer,
                leadingIconContentColor = MaterialTheme.colorScheme.onSecondaryContainer
            ),
            border = null
        )
    }
}

/**
 * The returned lambda captures the label it was built with and calls the callback with exactly
 * that string.
 */
private fun addTaskAction(onAddTask: (String) -> Unit, label: String): () -> Unit = { onAddTask(label) }

@Composable
private fun addTaskLabel(label: String) {
    Text(label)
}
