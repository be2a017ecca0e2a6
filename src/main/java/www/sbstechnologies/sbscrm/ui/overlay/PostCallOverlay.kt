/*
 * Renders a call-follow-up dialog with Compose: a dimmed full-screen backdrop holding a card, plus
 * an optional category/status picker drawn on top of it. PostCallOverlay keeps the editable state
 * for the session (note text, history position, name editing, chosen status and category, picker
 * visibility). It hands these to PostCallOverlayCardContent as state holders, so reads and writes
 * by the card land in the same values. Changes leave through the caller's callbacks, and the
 * picker's result is sent straight to onUpdateLead. ActionIconBtn is the round, labelled button
 * used for overlay actions.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.entity.NoteEntity
import www.sbstechnologies.sbscrm.data.entity.ReminderEntity
import www.sbstechnologies.sbscrm.data.entity.TaskEntity

/**
 * Owns all mutable UI state and passes data and callbacks through unchanged. The selector's
 * visibility flag is the only link between the card and the picker.
 */
@Composable
fun PostCallOverlay(
    contactName: String,
    phoneNumber: String,
    bitmap: ImageBitmap?,
    leadId: Long,
    sessionNote: String,
    currentCategory: String,
    currentStatus: String,
    notesHistory: List<NoteEntity>,
    tasks: List<TaskEntity> = emptyList(),
    reminders: List<ReminderEntity> = emptyList(),
    categories: List<CategoryWithStatuses> = emptyList(),
    onSaveSession: (note: String, status: String) -> Unit,
    onSaveReminder: (timeInMillis: Long, note: String) -> Unit,
    onAddTask: (title: String) -> Unit = {},
    onNoteChanged: (text: String) -> Unit = {},
    onTaskDone: (taskId: Long, done: Boolean) -> Unit = { _, _ -> },
    onDeleteReminder: (reminderId: Long) -> Unit = {},
    onUpdateLead: (name: String, status: String, category: String) -> Unit,
    onOpenCalendar: () -> Unit,
    onClose: () -> Unit,
    onFocusRequest: (requestFocus: Boolean) -> Unit,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Keyed on sessionNote, so when the caller supplies a different note, the local draft is
    // thrown away and restarted from it. Between such changes, typing only updates this local
    // state.
    val note = remember(sessionNote) { mutableStateOf(sessionNote) }
    // Not keyed, so the history position stays the same when notesHistory changes and starts at 0
    // on first composition.
    val historyIndex = remember { mutableStateOf(0) }
    val isEditingName = remember { mutableStateOf(false) }
    val editedName = remember(contactName) { mutableStateOf(contactName) }
    // Keyed on the incoming value: a new currentStatus from the caller replaces any local choice
    // made in the picker.
    var selectedStatus by remember(currentStatus) { mutableStateOf(currentStatus) }
    var selectedCategory by remember(currentCategory) { mutableStateOf(currentCategory) }
    val showStatusSelector = remember { mutableStateOf(false) }

    // A 30%-alpha black scrim fills the screen and centres the card.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)), contentAlignment = Alignment.Center) {
        Card(
            modifier = Modifier.fillMaxWidth(0.95f).wrapContentHeight().padding(vertical = 24.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
        ) {
            // note, editedName, isEditingName, showStatusSelector and historyIndex are passed as
            // MutableState objects so the card can change them. selectedStatus and
            // selectedCategory are passed as plain values, so only the picker's onApply changes
            // them.
            PostCallOverlayCardContent(onSaveSession, note, selectedStatus, onFocusRequest, onClose, bitmap, editedName, focusManager, context, phoneNumber, onUpdateLead, selectedCategory, isEditingName, onOpenCalendar, showStatusSelector, historyIndex, notesHistory, tasks, onNoteChanged, onTaskDone, reminders, onSaveReminder, onDeleteReminder, onAddTask)
        }

        // Declared after the card inside the same Box, so it draws above the card when shown.
        if (showStatusSelector.value) {
            // The local selection is assigned before onUpdateLead is called, so the callback gets
            // the new category and status together with the current edited name, not the original
            // contactName.
            OverlayCategoryStatusSelector(currentCategory = selectedCategory, currentStatus = selectedStatus, categoriesWithStatuses = categories, onDismiss = { showStatusSelector.value = false }, onApply = { newCat, newStat -> selectedCategory = newCat; selectedStatus = newStat; showStatusSelector.value = false; onUpdateLead(editedName.value, selectedStatus, selectedCategory) })
        }
    }
}

/**
 * A 56dp circular clickable surface with a 28dp icon, and the label shown beneath it.
 */
@Composable
fun ActionIconBtn(icon: Painter, label: String, containerColor: Color, tint: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Surface(onClick = onClick, modifier = Modifier.size(56.dp), shape = CircleShape, color = containerColor) {
            // The label doubles as the icon's content description.
            Box(contentAlignment = Alignment.Center) { Icon(icon, label, modifier = Modifier.size(28.dp), tint = tint) }
        }
        Spacer(Modifier.height(4.dp))
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface)
    }
}
