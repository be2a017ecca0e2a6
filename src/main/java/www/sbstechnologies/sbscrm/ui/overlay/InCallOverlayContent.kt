/*
 * Builds the expanded in-call overlay panel: a drag handle above a scrolling list that holds the
 * contact header, a category and status badge, an editable session note, a tab row, and the first
 * few entries of the active tab. The caller keeps all state: name, category, status and the
 * selector flag arrive as MutableState, while the note text and tab index arrive as plain values
 * and change only through callbacks. A tab tap goes out through onTabSelected and comes back as
 * selectedTab, and that value decides which list the when block emits. The row helpers share
 * formatOverlayTime for their timestamps.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import www.sbstechnologies.sbscrm.data.entity.NoteEntity
import www.sbstechnologies.sbscrm.data.entity.ReminderEntity
import www.sbstechnologies.sbscrm.data.entity.TaskEntity
import www.sbstechnologies.sbscrm.data.model.CategoryConstants

@Composable
fun ColumnScope.InCallOverlayContent(
    photoBitmap: ImageBitmap?,
    name: MutableState<String>,
    phoneNumber: String,
    onCollapse: () -> Unit,
    category: MutableState<String>,
    status: MutableState<String>,
    onFocusRequest: (Boolean) -> Unit,
    sessionNote: String,
    onSessionNoteChange: (String) -> Unit,
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    notesHistory: List<NoteEntity>,
    tasks: List<TaskEntity>,
    onToggleTask: (Long, Boolean) -> Unit,
    reminders: List<ReminderEntity>,
    onToggleReminder: (Long) -> Unit,
    showCategoryStatusSelector: MutableState<Boolean>
) {
    // The handle has a fixed height, and the LazyColumn below takes the remaining height through
    // weight(1f), so the list scrolls while the handle stays on top.
    Column(Modifier.fillMaxSize()) {
        // Barra de arrastre
        Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // Draws a 40 by 4 dp pill in onSurfaceVariant at 40% alpha; this code attaches no
            // gesture to it.
            Box(
                Modifier
                    .width(40.dp)
                    .height(4.dp)
                    .background(
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                        RoundedCornerShape(2.dp)
                    )
            )
        }

        // spacedBy(12.dp) puts 12 dp between every item, including the tab content rows emitted
        // below.
        LazyColumn(
            Modifier.fillMaxSize().weight(1f),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 1. Header: Foto + Nombre + Colapsar
            item {
                InCallHeaderSection(photoBitmap, name, phoneNumber, onCollapse)
            }

            // 2. Categoría / Estado
            item {
                InCallStatusSection(category, status, showCategoryStatusSelector)
            }

            // 3. Sesión (Notas rápidas)
            item {
                InCallSessionNoteSection(sessionNote, onSessionNoteChange, onFocusRequest)
            }

            // 4. Tabs
            item {
                InCallTabSection(selectedTab, onTabSelected)
            }

            // 5. Contenido del Tab activo
            when (selectedTab) {
                0 -> { // Notas
                    if (notesHistory.isEmpty()) {
                        item { InCallEmptyNotesLabel() }
                    } else {
                        // Only the first three notes are shown, in the order the caller supplies;
                        // with seven notes, three rows appear and the rest are not rendered here.
                        items(notesHistory.take(3)) { note -> InCallNoteRow(note) }
                    }
                }
                1 -> { // Tareas
                    if (tasks.isEmpty()) {
                        item { InCallEmptyTasksLabel() }
                    } else {
                        // Tasks are capped at five rows, so eight tasks give five rows.
                        items(tasks.take(5)) { task -> InCallTaskRow(task, onToggleTask) }
                    }
                }
                2 -> { // Recordatorios
                    if (reminders.isEmpty()) {
                        item { InCallEmptyRemindersLabel() }
                    } else {
                        // Reminders share the cap of five; an empty list shows the label instead,
                        // so the tab area is never blank.
                        items(reminders.take(5)) { reminder -> InCallReminderRow(reminder, onToggleReminder) }
                    }
                }
            }
        }
    }
}

/**
 * Converts epoch milliseconds into day without a leading zero, abbreviated month name, and 24-hour
 * time, using the device's default locale and time zone. A new formatter is built on every call.
 */
internal fun formatOverlayTime(time: Long): String =
    SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date(time))

/**
 * Shows a 48 dp circle that holds either the photo, cropped to fill it, or the first character of
 * the name in uppercase. An empty name gives an empty string from take(1), which leaves a plain
 * circle.
 */
@Composable
internal fun OverlayAvatar(photoBitmap: ImageBitmap?, name: String) {
    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.size(48.dp)) {
        Box(contentAlignment = Alignment.Center) {
            if (photoBitmap != null) {
                Image(bitmap = photoBitmap, contentDescription = "Contact Photo", modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            } else {
                Text(name.take(1).uppercase(), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
    }
}

@Composable
private fun InCallHeaderSection(photoBitmap: ImageBitmap?, name: MutableState<String>, phoneNumber: String, onCollapse: () -> Unit) {
    // The avatar and header text read name.value, so a new value written to the caller's state
    // recomposes both.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OverlayAvatar(photoBitmap, name.value)
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take the free width and pushes the collapse button to
        // the right edge. Only the name is limited to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(name.value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(phoneNumber, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        IconButton(onClick = onCollapse) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Collapse") }
    }
}

/** The "category • status" badge; a tap opens the selector. */
@Composable
private fun InCallStatusSection(category: MutableState<String>, status: MutableState<String>, showCategoryStatusSelector: MutableState<Boolean>) {
    // The category string picks one accent colour, which is used at 8% alpha for the fill, 30% for
    // the border and full strength for the text.
    val accentColor = CategoryConstants.getCategoryColor(category.value)
    Surface(
        onClick = { showCategoryStatusSelector.value = true },
        shape = RoundedCornerShape(12.dp),
        color = accentColor.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, accentColor.copy(alpha = 0.3f))
    ) {
        Text(
            "${category.value} • ${status.value}",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = accentColor
        )
    }
}

/** Focus on the field asks the host window for key input, so the keyboard can open. */
@Composable
private fun InCallSessionNoteSection(sessionNote: String, onSessionNoteChange: (String) -> Unit, onFocusRequest: (Boolean) -> Unit) {
    // onFocusChanged reports losing focus as well as gaining it, so onFocusRequest(false) follows
    // when the field loses focus. The field grows from two to four lines and scrolls inside itself
    // after that.
    OutlinedTextField(
        value = sessionNote,
        onValueChange = onSessionNoteChange,
        modifier = Modifier.fillMaxWidth().onFocusChanged { onFocusRequest(it.isFocused) },
        label = { Text("Session note") },
        minLines = 2,
        maxLines = 4
    )
}

@Composable
private fun InCallTabSection(selectedTab: Int, onTabSelected: (Int) -> Unit) {
    // The highlighted tab comes only from selectedTab, so a tap changes nothing on screen until
    // the caller passes the new index back in.
    PrimaryTabRow(selectedTabIndex = selectedTab, containerColor = MaterialTheme.colorScheme.surface) {
        listOf("Notes", "Tasks", "Reminders").forEachIndexed { index, title ->
            Tab(selected = selectedTab == index, onClick = { onTabSelected(index) }, text = { Text(title) })
        }
    }
}

@Composable
private fun InCallNoteRow(note: NoteEntity) {
    // Note content has no line limit, so a long note makes its row as tall as it needs. The
    // timestamp comes from updatedAt.
    Column(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Text(note.content, style = MaterialTheme.typography.bodyMedium)
        Text(formatOverlayTime(note.updatedAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The checkbox row of [InCallTaskItem], toggling by task id. */
@Composable
private fun LazyItemScope.InCallTaskRow(task: TaskEntity, onToggleTask: (Long, Boolean) -> Unit) {
    // Wraps the single task in a one-element list and adapts the callback from (task, done) to
    // (id, done). The returned item content is then called with this LazyItemScope and index 0,
    // which is the only task in that list.
    InCallTaskItem(listOf(task)) { t, done -> onToggleTask(t.id, done) }.invoke(this, 0)
}

@Composable
private fun InCallReminderRow(reminder: ReminderEntity, onToggleReminder: (Long) -> Unit) {
    // A null message is shown as empty text. The Done button passes only the reminder id, and the
    // caller decides what toggling means.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(reminder.message ?: "", style = MaterialTheme.typography.bodyMedium)
            Text(formatOverlayTime(reminder.triggerAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        IconButton(onClick = { onToggleReminder(reminder.id) }) { Icon(Icons.Default.Done, contentDescription = "Mark done") }
    }
}

/**
 * The three empty-state labels share one style and stand in for rows when their list is empty.
 */
@Composable
private fun InCallEmptyNotesLabel() {
    Text("No notes yet", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun InCallEmptyTasksLabel() {
    Text("No tasks yet", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun InCallEmptyRemindersLabel() {
    Text("No pending reminders", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
