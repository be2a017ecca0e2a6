package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import www.sbstechnologies.sbscrm.data.entity.NoteEntity
import www.sbstechnologies.sbscrm.data.entity.ReminderEntity
import www.sbstechnologies.sbscrm.data.entity.TaskEntity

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
    Column(Modifier.fillMaxSize()) {
        // Barra de arrastre
        Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // A corner radius of 2.dp on a 4.dp-high bar rounds both ends fully.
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

        // weight(1f) gives the list only the height left under the drag handle, so it scrolls
        // instead of pushing content off screen.
        LazyColumn(
            Modifier.fillMaxSize().weight(1f),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 1. Header: Foto + Nombre + Colapsar
            item {
                // name is passed as MutableState, so the header can change it without a callback;
                // category and status below work the same way.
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
                    // An empty list still adds one item, a label, so the tab never looks blank.
                    if (notesHistory.isEmpty()) {
                        item { InCallEmptyNotesLabel() }
                    } else {
                        // Shows at most the first 3 notes in list order; a shorter list is shown
                        // whole.
                        items(notesHistory.take(3)) { note -> InCallNoteRow(note) }
                    }
                }
                1 -> { // Tareas
                    if (tasks.isEmpty()) {
                        item { InCallEmptyTasksLabel() }
                    } else {
                        // Tasks and reminders are capped at 5 rows each, taken from the front of
                        // the list.
                        items(tasks.take(5)) { task -> InCallTaskRow(task, onToggleTask) }
                    }
                }
                2 -> { // Recordatorios
                    if (reminders.isEmpty()) {
                        item { InCallEmptyRemindersLabel() }
                    } else {
                        items(reminders.take(5)) { r -> InCallReminderRow(r, onToggleReminder) }
                    }
                }
            }
        }
    }
}
