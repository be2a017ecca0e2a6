/*
 * Renders the call history as a lazy list of rows built from CallLogWithLead, each with a
 * direction icon, display name, number, time with duration and the lead's category and status. Two
 * nullable state values decide which dialog is open: a set crmTarget shows CategoryStatusDialog, a
 * set renameTarget shows the rename AlertDialog, and each is cleared on dismiss or confirm.
 * Changes leave only as a Contact built by toContact, through onUpdateCrmInfo and onUpdateName;
 * the list itself writes no data.
 */
package www.sbstechnologies.sbscrm.ui.calllog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import www.sbstechnologies.sbscrm.data.entity.CallLogWithLead
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.model.CategoryConstants
import www.sbstechnologies.sbscrm.data.model.Contact
import www.sbstechnologies.sbscrm.ui.components.CategoryStatusDialog

/**
 * Uses the device locale and time zone, e.g. a call at 14:07 on 5 March shows as "05 Mar 14:07".
 */
internal fun formatCallTime(time: Long): String =
    SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(Date(time))

/** The contact a log row stands for: its lead's name, else the logged name, else the number. */
private fun CallLogWithLead.toContact() = Contact(
    id = (lead?.id ?: callLog.id).toString(),
    name = lead?.contactName ?: callLog.contactName ?: callLog.phoneNumber,
    phoneNumber = callLog.phoneNumber
)

/**
 * The call history tab: one row per log, newest first. A row's category button opens the
 * category/status picker and its person button a rename dialog.
 */
@Composable
fun CallHistoryList(
    callLogsWithLeads: List<CallLogWithLead>,
    isLoading: Boolean,
    listState: LazyListState,
    padding: PaddingValues,
    navController: NavController,
    categoriesWithStatuses: List<CategoryWithStatuses>,
    onUpdateCrmInfo: (Contact, String, String) -> Unit,
    onUpdateName: (Contact, String) -> Unit
) {
    // Each holds the row whose dialog is open, or null for none; remember keeps them across
    // recompositions.
    var crmTarget by remember { mutableStateOf<CallLogWithLead?>(null) }
    var renameTarget by remember { mutableStateOf<CallLogWithLead?>(null) }

    LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), contentPadding = padding) {
        // "No calls" appears only when the list is empty and no load is running, so during the
        // first load the spinner shows instead.
        if (callLogsWithLeads.isEmpty() && !isLoading) {
            item { Text("No calls", modifier = Modifier.padding(16.dp)) }
        }
        // Keying rows by log id keeps each row's identity when a new page is appended, so
        // scrolling and row state stay put.
        items(callLogsWithLeads, key = { it.callLog.id }) { item ->
            CallHistoryRow(item, onCrmClick = { crmTarget = item }, onRenameClick = { renameTarget = item })
            HorizontalDivider()
        }
        // The spinner comes after the rows, so loading the next page shows it at the bottom.
        if (isLoading) {
            item {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }

    // When the log has no lead, the dialog starts from the uncategorized category and status
    // "New".
    crmTarget?.let { target ->
        CategoryStatusDialog(
            currentCategory = target.lead?.category ?: CategoryConstants.CAT_UNCATEGORIZED,
            currentStatus = target.lead?.status ?: "New",
            categoriesWithStatuses = categoriesWithStatuses,
            onDismiss = { crmTarget = null },
            onApply = { category, status ->
                onUpdateCrmInfo(target.toContact(), category, status)
                crmTarget = null
            }
        )
    }

    renameTarget?.let { target ->
        var name by remember(target) { mutableStateOf(target.lead?.contactName ?: target.callLog.contactName ?: "") }
        // Save is disabled for blank text and sends the trimmed name, so "  Ana " is saved as
        // "Ana" and "   " cannot be saved.
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            title = { Text("Rename") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    onUpdateName(target.toContact(), name.trim())
                    renameTarget = null
                }, enabled = name.isNotBlank()) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { renameTarget = null }) { Text("Cancel") } }
        )
    }
}

@Composable
private fun CallHistoryRow(item: CallLogWithLead, onCrmClick: () -> Unit, onRenameClick: () -> Unit) {
    val log = item.callLog
    val category = item.lead?.category ?: CategoryConstants.CAT_UNCATEGORIZED
    // Any type other than MISSED and OUTGOING, INCOMING included, gets the received icon; only
    // missed calls use the error colour.
    val (icon, tint) = when (log.callType) {
        "MISSED" -> Icons.AutoMirrored.Filled.CallMissed to MaterialTheme.colorScheme.error
        "OUTGOING" -> Icons.AutoMirrored.Filled.CallMade to MaterialTheme.colorScheme.primary
        else -> Icons.AutoMirrored.Filled.CallReceived to MaterialTheme.colorScheme.primary
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(icon, contentDescription = log.callType, tint = tint)
        Column(Modifier.weight(1f)) {
            Text(item.toContact().name, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(log.phoneNumber, style = MaterialTheme.typography.bodySmall)
            // The duration in seconds is split into minutes and two-digit seconds, e.g. 125 gives
            // "2:05".
            Text(
                "${formatCallTime(log.timestamp)} · %d:%02d".format(log.duration / 60, log.duration % 60),
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(onClick = onCrmClick, contentPadding = PaddingValues(0.dp)) {
                // The label joins the category and status with "•", using "New" when there is no
                // lead.
                ExpandableContactCardIcon("$category • ${item.lead?.status ?: "New"}")(this)
            }
        }
        IconButton(onClick = onRenameClick) { Icon(Icons.Default.Person, contentDescription = "Rename") }
    }
}
