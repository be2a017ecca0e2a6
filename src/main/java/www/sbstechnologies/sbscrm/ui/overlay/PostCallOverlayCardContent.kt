package www.sbstechnologies.sbscrm.ui.overlay

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.view.WindowManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Calendar
import www.sbstechnologies.sbscrm.data.entity.NoteEntity
import www.sbstechnologies.sbscrm.data.entity.ReminderEntity
import www.sbstechnologies.sbscrm.data.entity.TaskEntity
import www.sbstechnologies.sbscrm.data.model.CategoryConstants

/**
 * Body of the post-call card: name (editable), category • status badge that opens the selector,
 * note with save, notes history, tasks and reminders of the lead, calendar and close.
 */
@Composable
fun PostCallOverlayCardContent(
    onSaveSession: (note: String, status: String) -> Unit,
    note: MutableState<String>,
    selectedStatus: String,
    onFocusRequest: (Boolean) -> Unit,
    onClose: () -> Unit,
    bitmap: ImageBitmap?,
    editedName: MutableState<String>,
    focusManager: FocusManager,
    context: Context,
    phoneNumber: String,
    onUpdateLead: (name: String, status: String, category: String) -> Unit,
    selectedCategory: String,
    isEditingName: MutableState<Boolean>,
    onOpenCalendar: () -> Unit,
    showStatusSelector: MutableState<Boolean>,
    historyIndex: MutableState<Int>,
    notesHistory: List<NoteEntity>,
    tasks: List<TaskEntity>,
    onNoteChanged: (String) -> Unit,
    onTaskDone: (taskId: Long, done: Boolean) -> Unit,
    reminders: List<ReminderEntity>,
    onSaveReminder: (timeInMillis: Long, note: String) -> Unit,
    onDeleteReminder: (reminderId: Long) -> Unit,
    onAddTask: (String) -> Unit,
) {
    var reminderText by remember { mutableStateOf("") }
    // A new reminder defaults to one hour from when the card opened.
    var reminderAt by remember { mutableStateOf(System.currentTimeMillis() + 60 * 60 * 1000L) }
    val accentColor = CategoryConstants.getCategoryColor(selectedCategory)
    val fieldFocus = Modifier.fillMaxWidth().onFocusChanged { onFocusRequest(it.isFocused) }

    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OverlayAvatar(bitmap, editedName.value)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    if (isEditingName.value) {
                        OutlinedTextField(editedName.value, { editedName.value = it }, fieldFocus, singleLine = true, label = { Text("Name") })
                    } else {
                        Text(editedName.value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    }
                    Text(phoneNumber, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (isEditingName.value) {
                    IconButton(onClick = {
                        isEditingName.value = false
                        focusManager.clearFocus()
                        onUpdateLead(editedName.value, selectedStatus, selectedCategory)
                    }) { Icon(Icons.Default.Check, contentDescription = "Save name") }
                } else {
                    IconButton(onClick = { isEditingName.value = true }) { Icon(Icons.Default.Edit, contentDescription = "Edit name") }
                }
            }
        }
        item {
            Surface(
                onClick = { showStatusSelector.value = true },
                shape = RoundedCornerShape(12.dp),
                color = accentColor.copy(alpha = 0.08f),
                border = BorderStroke(1.dp, accentColor.copy(alpha = 0.3f))
            ) {
                Text("$selectedCategory • $selectedStatus", Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = accentColor, fontWeight = FontWeight.Bold)
            }
        }
        item {
            OutlinedTextField(note.value, { note.value = it; onNoteChanged(it) }, fieldFocus, label = { Text("Call note") }, minLines = 2)
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                val container = MaterialTheme.colorScheme.primaryContainer
                val tint = MaterialTheme.colorScheme.onPrimaryContainer
                ActionIconBtn(rememberVectorPainter(Icons.Default.Check), "Save", container, tint) {
                    focusManager.clearFocus()
                    onSaveSession(note.value, selectedStatus)
                }
                ActionIconBtn(rememberVectorPainter(Icons.Default.DateRange), "Calendar", container, tint, onOpenCalendar)
                ActionIconBtn(rememberVectorPainter(Icons.Default.Close), "Close", container, tint, onClose)
            }
        }
        if (notesHistory.isNotEmpty()) {
            item {
                // The index is kept in range when the history shrinks.
                val index = historyIndex.value.coerceIn(0, notesHistory.lastIndex)
                Column {
                    Text("Notes ${index + 1}/${notesHistory.size}", style = MaterialTheme.typography.titleSmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { historyIndex.value = index - 1 }, enabled = index > 0) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous note")
                        }
                        Column(Modifier.weight(1f)) {
                            Text(notesHistory[index].content, style = MaterialTheme.typography.bodyMedium)
                            Text(formatOverlayTime(notesHistory[index].updatedAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        IconButton(onClick = { historyIndex.value = index + 1 }, enabled = index < notesHistory.lastIndex) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next note")
                        }
                    }
                }
            }
        }
        item { Text("Tasks", style = MaterialTheme.typography.titleSmall) }
        items(tasks.size) { index -> TaskItemContent(tasks) { task, done -> onTaskDone(task.id, done) }.invoke(this, index) }
        item {
            val suggestions = listOf("Call back", "Send quote", "Follow up")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(suggestions.size) { index -> AddTaskItemContent(suggestions, onAddTask).invoke(this, index) }
            }
        }
        item { Text("Reminders", style = MaterialTheme.typography.titleSmall) }
        items(reminders.size) { index ->
            val reminder = reminders[index]
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(reminder.message ?: "", style = MaterialTheme.typography.bodyMedium)
                    Text(formatOverlayTime(reminder.triggerAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                IconButton(onClick = { onDeleteReminder(reminder.id) }) { Icon(Icons.Default.Delete, contentDescription = "Delete reminder") }
            }
        }
        item {
            Column {
                OutlinedTextField(reminderText, { reminderText = it }, fieldFocus, singleLine = true, label = { Text("Reminder") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { pickReminderTime(context, reminderAt) { reminderAt = it } }) { Text(formatOverlayTime(reminderAt)) }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { onSaveReminder(reminderAt, reminderText.trim()); reminderText = "" }, enabled = reminderText.isNotBlank()) {
                        Text("Add reminder")
                    }
                }
            }
        }
    }
}

/** Date, then time; the context is the overlay service, so both dialogs are overlay windows. */
private fun pickReminderTime(context: Context, initial: Long, onPicked: (Long) -> Unit) {
    val calendar = Calendar.getInstance().apply { timeInMillis = initial }
    DatePickerDialog(context, { _, year, month, day ->
        TimePickerDialog(context, { _, hour, minute ->
            calendar.set(year, month, day, hour, minute, 0)
            onPicked(calendar.timeInMillis)
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).showOverOverlay()
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).showOverOverlay()
}

private fun Dialog.showOverOverlay() {
    window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
    show()
}
