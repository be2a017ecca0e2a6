/*
 * Renders a lead panel shown during a call: a dimmed full-screen backdrop, a card over the lower
 * half of the screen, and an optional category/status picker drawn above both. The composable
 * keeps local copies of the contact name, category and status. It hands these MutableState objects
 * to InCallOverlayContent and to the picker's apply path, so both work on the same values.
 * Applying a choice goes through onLeadUpdated, which writes the values locally, closes the picker
 * and reports the update to the caller.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.entity.NoteEntity
import www.sbstechnologies.sbscrm.data.entity.ReminderEntity
import www.sbstechnologies.sbscrm.data.entity.TaskEntity

@Composable
fun InCallOverlay(
    contactName: String,
    phoneNumber: String,
    contactPhoto: ImageBitmap?,
    leadId: Long,
    currentStatus: String,
    currentCategory: String,
    sessionNote: String,
    onSessionNoteChange: (String) -> Unit,
    notesHistory: List<NoteEntity>,
    tasksHistory: List<TaskEntity> = emptyList(),
    remindersQueue: List<ReminderEntity> = emptyList(),
    categoriesWithStatuses: List<CategoryWithStatuses> = emptyList(),
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    onUpdateLead: (String, String, String) -> Unit,
    onSaveReminder: (Long, String) -> Unit,
    onAddTask: (String) -> Unit = {},
    onToggleTask: (Long, Boolean) -> Unit = { _, _ -> },
    onDismissReminder: (Long) -> Unit = {},
    onOpenCalendar: () -> Unit,
    onCollapse: () -> Unit,
    onFocusRequest: (Boolean) -> Unit
) {
    // Each local copy is keyed on its parameter, so a new value from the caller replaces an edit
    // made here. While the parameter stays the same, the local value survives recomposition: after
    // a local change to status B, it stays B until currentStatus itself changes.
    val localContactName = remember(contactName) { mutableStateOf(contactName) }
    val localStatus = remember(currentStatus) { mutableStateOf(currentStatus) }
    val localCategory = remember(currentCategory) { mutableStateOf(currentCategory) }
    // Unkeyed, so the picker's open state is kept when the lead parameters change; it is handed to
    // InCallOverlayContent and reset to false by the picker callbacks.
    val showSelectorDialog = remember { mutableStateOf(false) }
    // BottomCenter alignment pins the half-height card to the bottom edge. Children draw in order,
    // so the backdrop lies under the card and the picker sits above both.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // Dimmed backdrop; tapping it collapses the overlay
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.3f))
                .clickable(onClick = onCollapse)
        )
        // Main popup
        Card(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.5f).clickable(enabled = false) {},
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            // Arguments are positional, so their order must match InCallOverlayContent's parameter
            // list. The same MutableState objects are passed on, so changes made through them
            // there also reach the picker.
            InCallOverlayContent(
                contactPhoto,
                localContactName,
                phoneNumber,
                onCollapse,
                localCategory,
                localStatus,
                onFocusRequest,
                sessionNote,
                onSessionNoteChange,
                selectedTab,
                onTabSelected,
                notesHistory,
                tasksHistory,
                onToggleTask,
                remindersQueue,
                onDismissReminder,
                showSelectorDialog,
            )
        }
        // Category/Status selection dialog overlay
        if (showSelectorDialog.value) {
            // Read while the picker is composed, so it opens on the latest local category and
            // status rather than on the original parameters.
            val category = readCategory(localCategory)
            val status = readStatus(localStatus)
            OverlayCategoryStatusSelector(
                currentCategory = category,
                currentStatus = status,
                categoriesWithStatuses = categoriesWithStatuses,
                onDismiss = { setSelectorOpen(showSelectorDialog, false) },
                onApply = { newCategory, newStatus ->
                    onLeadUpdated(
                        onUpdateLead,
                        localCategory,
                        localStatus,
                        showSelectorDialog,
                        localContactName,
                        newCategory,
                        newStatus,
                    )
                },
            )
        }
    }
}

/**
 * Returns a plain String snapshot of the state for the picker.
 */
private fun readCategory(localCategory: MutableState<String>): String = localCategory.value

private fun readStatus(localStatus: MutableState<String>): String = localStatus.value

/**
 * Shared setter for the picker flag; the dismiss callback uses it to close the picker.
 */
private fun setSelectorOpen(showSelectorDialog: MutableState<Boolean>, value: Boolean) {
    showSelectorDialog.value = value
}

/**
 * Applies a picker choice. Category and status are stored first, then the picker closes, then
 * onUpdateLead is called. Its argument order is name, status, category, unlike the picker's
 * category-then-status order.
 */
private fun onLeadUpdated(
    onUpdateLead: (String, String, String) -> Unit,
    localCategory: MutableState<String>,
    localStatus: MutableState<String>,
    showSelectorDialog: MutableState<Boolean>,
    localContactName: MutableState<String>,
    newCategory: String,
    newStatus: String,
) {
    localCategory.value = newCategory
    localStatus.value = newStatus
    showSelectorDialog.value = false
    // Reads back the values just written, so the caller receives exactly the chosen ones; choosing
    // category Hot with status Called sends (name, Called, Hot).
    onUpdateLead(localContactName.value, localStatus.value, localCategory.value)
}
