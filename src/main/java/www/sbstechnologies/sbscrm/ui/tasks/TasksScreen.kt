/*
 * Shows three sections in one lazy column: tasks, pending reminders, and the reminders of the day
 * chosen with a day picker. Tasks, reminders and the selected day are collected from
 * TasksViewModel, and the day's list is derived through getRemindersForDate. Rows report actions
 * back by task or reminder id. The picker passes the shifted day to setSelectedDate, and the new
 * value returns through selectedDate and triggers recomposition.
 */
package www.sbstechnologies.sbscrm.ui.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Tasks (checkbox toggles done, delete), pending reminders (done), and a day picker listing the
 * pending reminders due that day.
 */
@Composable
fun TasksScreen(viewModel: TasksViewModel = viewModel()) {
    val tasks by viewModel.tasks.collectAsState()
    val reminders by viewModel.reminders.collectAsState()
    val selectedDate by viewModel.selectedDate.collectAsState()
    // getRemindersForDate reads the current snapshot, so recompute when it or the day changes.
    val dayReminders = remember(reminders, selectedDate) { viewModel.getRemindersForDate(selectedDate) }

    // All sections share one lazy column, so keys must be unique across them. The "task-",
    // "reminder-" and "day-" prefixes keep task 5 apart from reminder 5 and let the same reminder
    // appear in both Pending and the day list.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { Text("Tasks", style = MaterialTheme.typography.headlineMedium) }
        // The empty-state text is an extra item that appears only when the list has no entries,
        // and the header item stays either way.
        if (tasks.isEmpty()) item { Text("No tasks") }
        items(tasks, key = { "task-${it.task.id}" }) { item ->
            TaskRow(
                item = item,
                onToggle = { viewModel.toggleTaskComplete(item.task.id) },
                onDelete = { viewModel.deleteTask(item.task.id) }
            )
        }

        item { Text("Pending Reminders", style = MaterialTheme.typography.titleLarge) }
        if (reminders.isEmpty()) item { Text("No pending reminders") }
        items(reminders, key = { "reminder-${it.reminder.id}" }) { item ->
            ReminderRow(item = item, onDone = { viewModel.markReminderComplete(item.reminder.id) })
        }

        // The previous and next arrows pass the selected time moved by one day to setSelectedDate.
        item { DayPicker(selectedDate = selectedDate, onDateChange = { viewModel.setSelectedDate(it) }) }
        if (dayReminders.isEmpty()) item { Text("No reminders on this day") }
        // Passing onDone = null hides the Done button, so reminders can be marked done only in the
        // Pending section.
        items(dayReminders, key = { "day-${it.reminder.id}" }) { item -> ReminderRow(item = item, onDone = null) }
    }
}

/**
 * A new SimpleDateFormat is built per call, using the default locale and time zone. The default
 * pattern shows an abbreviated month, the day and the 24-hour time.
 */
private fun formatTime(time: Long, pattern: String = "MMM d, HH:mm"): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))

@Composable
private fun TaskRow(item: TaskItem, onToggle: () -> Unit, onDelete: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox's new value is ignored, and onToggle has the view model flip completion
            // for this task id.
            Checkbox(checked = item.task.completed, onCheckedChange = { onToggle() })
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.task.title,
                    style = MaterialTheme.typography.bodyLarge,
                    textDecoration = if (item.task.completed) TextDecoration.LineThrough else null
                )
                Text("${item.contactName} • ${item.phoneNumber}", style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "Delete task")
            }
        }
    }
}

@Composable
private fun ReminderRow(item: ReminderItem, onDone: (() -> Unit)?) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
                // A reminder with a null message is shown as "Reminder".
                Text(item.reminder.message ?: "Reminder", style = MaterialTheme.typography.bodyLarge)
                Text("${item.contactName} • ${item.phoneNumber}", style = MaterialTheme.typography.bodySmall)
                // triggerAt is treated as epoch milliseconds and formatted with the default
                // pattern.
                Text(formatTime(item.reminder.triggerAt), style = MaterialTheme.typography.bodySmall)
            }
            if (onDone != null) TextButton(onClick = onDone) { Text("Done") }
        }
    }
}

@Composable
private fun DayPicker(selectedDate: Long, onDateChange: (Long) -> Unit) {
    // Moves the selected time by whole calendar days in the default time zone and keeps the time
    // of day. Adding to DAY_OF_MONTH rolls over, so one day after the last day of a month lands on
    // the first day of the next month.
    fun shift(days: Int) = Calendar.getInstance().apply {
        timeInMillis = selectedDate
        add(Calendar.DAY_OF_MONTH, days)
    }.timeInMillis

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Reminders on", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        IconButton(onClick = { onDateChange(shift(-1)) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous day")
        }
        // Only the weekday, month and day are shown, and the time part of selectedDate is not
        // displayed.
        Text(formatTime(selectedDate, "EEE, MMM d"), style = MaterialTheme.typography.titleSmall)
        IconButton(onClick = { onDateChange(shift(1)) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next day")
        }
    }
}
