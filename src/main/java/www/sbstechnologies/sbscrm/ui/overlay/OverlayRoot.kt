/*
 * Shows a call overlay for one phone number and picks its card from the call-state string:
 * RINGING, DIALING, ALERTING, OUTGOING and any unmatched value get the compact incoming card,
 * OFFHOOK gets an animated expandable panel, and ENDED gets the post-call form whose callbacks
 * write through the repositories. The lead, categories, notes, tasks and reminders come from
 * repository flows that are collected as Compose state. The shown name and photo come from the
 * lead, or from loadOverlayContact when the lead has no usable name. The session note is read from
 * DataStoreManager for the number and written back after five seconds without edits. Mutable state
 * holders, rather than plain values, go to the helpers so that they can replace the name, lead id
 * and note id held here.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import www.sbstechnologies.sbscrm.R
import www.sbstechnologies.sbscrm.data.model.CategoryConstants
import www.sbstechnologies.sbscrm.data.repository.CallLogRepository
import www.sbstechnologies.sbscrm.data.repository.CategoryRepository
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.data.repository.ReminderRepository
import www.sbstechnologies.sbscrm.data.repository.TaskRepository
import www.sbstechnologies.sbscrm.util.DataStoreManager

/**
 * Entry composable for the overlay. initialCallState defaults to "UNKNOWN", which falls into the
 * else branch and shows the incoming card. Every callback defaults to a no-op, so the caller wires
 * up only what it needs: closing, dragging, focus and expansion.
 */
@Composable
fun OverlayRoot(
    phoneNumber: String,
    initialCallState: String? = "UNKNOWN",
    onClose: () -> Unit = {},
    onDrag: (Float, Float) -> Unit = { _, _ -> },
    onFocusChange: (Boolean) -> Unit = {},
    onExpandChange: (Boolean) -> Unit = {}
) {
    val context = LocalContext.current
    // remember keeps each getInstance result for as long as this composable stays in composition,
    // so recompositions reuse the same repository and store objects.
    val repository = remember { LeadRepository.getInstance(context) }
    val callLogRepo = remember { CallLogRepository.getInstance(context) }
    val categoryRepository = remember { CategoryRepository.getInstance(context) }
    val taskRepository = remember { TaskRepository.getInstance(context) }
    val reminderRepository = remember { ReminderRepository.getInstance(context) }
    val dataStoreManager = remember { DataStoreManager.getInstance(context) }
    val scope = rememberCoroutineScope()

    // The lead is null until the flow emits, and it stays null when no lead matches the number.
    // That initial null drives both the 0L lead id and the default category and status below.
    val leadState = repository.getLeadByPhoneNormalized(phoneNumber).collectAsState(initial = null)
    val lead by leadState
    // Starts as an empty list, so category data handed to the post-call form is empty until the
    // repository emits.
    val categoriesWithStatusesState = categoryRepository.getAllCategoriesWithStatuses().collectAsState(initial = emptyList())
    val categoriesWithStatuses by categoriesWithStatusesState

    // Contact Details State
    val resolvedContactNameState = remember { mutableStateOf("Unknown") }
    // Starts as the "Unknown" placeholder. The checks below compare against that exact string, so
    // changing the placeholder means changing them too.
    var resolvedContactName by resolvedContactNameState
    val contactBitmapState = remember { mutableStateOf<ImageBitmap?>(null) }
    val contactBitmap by contactBitmapState
    // The remember initialiser runs only on the first composition, when lead is still the initial
    // null, so the id starts at 0L. 0L means no lead id is known yet, and the insert effect below
    // checks for exactly that value.
    val currentLeadIdState = remember { mutableStateOf(lead?.id ?: 0L) }
    var currentLeadId by currentLeadIdState

    // UI State
    val currentSessionNoteState = remember { mutableStateOf("") }
    var currentSessionNote by currentSessionNoteState
    // Created here but read only by the expanded panel and the session save, which receive the
    // holder and may replace its value.
    val currentNoteIdState = remember { mutableStateOf<Long?>(null) }

    // Keyed on the lead as well as the number, so this runs again each time the lead flow emits.
    // Example: on the first composition lead is null, so isUnknownContact is true and the contact
    // is loaded on the IO dispatcher. When a lead named "Unknown" or with a blank name arrives, it
    // loads again; once a lead with a real name arrives, that name is used directly.
    LaunchedEffect(phoneNumber, lead) {
        val leadName = lead?.contactName
        val isUnknownContact = leadName.isNullOrBlank() || leadName == "Unknown"

        if (!isUnknownContact) {
            resolvedContactName = lead?.contactName ?: "Unknown"
        } else {
            // Works through the holders, not through resolvedContactName, so the loader can set
            // both the name and the bitmap from the background thread.
            withContext(Dispatchers.IO) {
                loadOverlayContact(context, phoneNumber, resolvedContactNameState, contactBitmapState)
            }
        }
    }

    // Copies the id whenever a lead is emitted. A null emission keeps the previous id, so an id
    // from the insert below is not reset to 0L.
    LaunchedEffect(lead) {
        lead?.let { currentLeadId = it.id }
    }
    // Runs once per phone number, on the first composition, when currentLeadId is still 0L because
    // lead starts null. The name passed is whatever resolvedContactName holds when the effect
    // starts, which may still be "Unknown" while the contact load is suspended on IO. The returned
    // id replaces currentLeadId.
    LaunchedEffect(phoneNumber) {
        if (currentLeadId == 0L) {
            currentLeadId = repository.insertOrUpdateLead(phoneNumber, resolvedContactName)
        }
    }

    // These three queries use whatever currentLeadId holds: 0L before an id is known, then the
    // inserted or emitted id. Each id change makes the repository call again with the new id.
    val notesState = repository.getNotesForLead(currentLeadId).collectAsState(initial = emptyList())
    val notes by notesState
    val tasksState = taskRepository.getTasksForLead(currentLeadId).collectAsState(initial = emptyList())
    val tasks by tasksState
    val remindersState = reminderRepository.getRemindersForLead(currentLeadId).collectAsState(initial = emptyList())
    val reminders by remindersState

    // Load saved note for this phone number on start
    LaunchedEffect(phoneNumber) {
        // A missing stored note becomes "". Assigning the note restarts the auto-save effect
        // below, so a restored note is written back once more after the delay.
        currentSessionNote = dataStoreManager.getSessionNote(phoneNumber) ?: ""
    }

    // Auto-save logic
    LaunchedEffect(currentSessionNote) {
        // Debounce: a newer note restarts this effect before the save happens
        delay(5000)
        // A blank note is never written: clearing the text removes the stored note, so it is not
        // restored when the overlay opens again.
        if (currentSessionNote.isNotBlank()) {
            // Saves under the phone number rather than the lead id, so the note can be found again
            // even before a lead id exists.
            dataStoreManager.saveSessionNote(phoneNumber, currentSessionNote)
        } else {
            // On the first composition the note is still "", so this branch runs if the load above
            // has not set a value within the 5 s delay.
            dataStoreManager.clearSessionNote(phoneNumber)
        }
    }

    // True only when a real name was resolved, meaning neither the placeholder nor the bare
    // number. For example, a contact-book name gives true, while "Unknown" or the raw number gives
    // false.
    val showSavedStatus = resolvedContactName != "Unknown" && resolvedContactName != phoneNumber
    var displayCategory = "UNCATEGORIZED"
    var displayStatus = "New"

    // False when lead is null, because a null category never equals "UNCATEGORIZED". It is true
    // only for a stored lead that still has the default pair.
    val isReallyNew = (lead?.category == "UNCATEGORIZED" && lead?.status == "New")

    // A lead with a non-default category or status is shown as stored. With no lead, or a lead
    // that still has the defaults, the display stays UNCATEGORIZED • New, or becomes UNCATEGORIZED
    // • Saved when showSavedStatus is true.
    if (lead != null && !isReallyNew) {
        displayCategory = lead!!.category
        displayStatus = lead!!.status
    } else if (showSavedStatus) {
        displayStatus = "Saved"
    }

    // An ignored lead renders nothing. The return comes after the effects above, so those effects,
    // including the insert and the auto-save, have still been launched.
    if (lead?.isIgnored == true) return

    // Expansion and tab selection are remembered here, above AnimatedContent, and passed as
    // holders. Both values therefore survive the switch between the collapsed and expanded
    // content.
    val isCallCardExpandedState = remember { mutableStateOf(false) }
    val selectedTabState = remember { mutableStateOf(0) }

    Box(
        modifier = Modifier.wrapContentSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Plain string matching. The first branch renders exactly the same card as the else
        // branch, so both must be edited together.
        when (initialCallState) {
            "RINGING", "DIALING", "ALERTING", "OUTGOING" -> {
                IncomingCallCard(
                    contactName = resolvedContactName,
                    company = lead?.company,
                    phoneNumber = phoneNumber,
                    photoBitmap = contactBitmap,
                    category = displayCategory,
                    status = displayStatus,
                    notes = lead?.notes,
                    onClose = onClose
                )
            }

            "OFFHOOK" -> {
                // Switching isCallCardExpandedState triggers the transition. The incoming content
                // slides up from one full height below over 300 ms while fading in over 200 ms,
                // and the outgoing content slides down over 250 ms while fading out.
                // OverlayRootExpandedContent returns content that is invoked with the animation
                // scope and the animated flag, so the same call builds both the collapsed and the
                // expanded state.
                AnimatedContent(
                    targetState = isCallCardExpandedState.value,
                    transitionSpec = {
                        (slideInVertically(
                            animationSpec = tween(300, easing = FastOutSlowInEasing),
                            initialOffsetY = { fullHeight -> fullHeight }
                        ) + fadeIn(animationSpec = tween(200), initialAlpha = 0f))
                            .togetherWith(
                                slideOutVertically(
                                    animationSpec = tween(250, easing = FastOutLinearInEasing),
                                    targetOffsetY = { fullHeight -> fullHeight }
                                ) + fadeOut(animationSpec = tween(200), targetAlpha = 0f)
                            )
                    },
                    label = "ExpandCollapse"
                ) { isExpanded ->
                    OverlayRootExpandedContent(
                        isExpandedState = isCallCardExpandedState,
                        onExpandChange = onExpandChange,
                        onDrag = onDrag,
                        phoneNumber = phoneNumber,
                        displayStatus = displayStatus,
                        displayCategory = displayCategory,
                        scope = scope,
                        repository = repository,
                        leadState = leadState,
                        callLogRepository = callLogRepo,
                        reminderRepository = reminderRepository,
                        context = context,
                        taskRepository = taskRepository,
                        onFocusRequest = onFocusChange,
                        resolvedContactNameState = resolvedContactNameState,
                        contactBitmapState = contactBitmapState,
                        currentLeadIdState = currentLeadIdState,
                        currentSessionNoteState = currentSessionNoteState,
                        notesHistoryState = notesState,
                        tasksState = tasksState,
                        remindersState = remindersState,
                        categoriesWithStatusesState = categoriesWithStatusesState,
                        selectedTabState = selectedTabState,
                        currentNoteIdState = currentNoteIdState
                    )(this, isExpanded)
                }
            }

            "ENDED" -> {
                // Receives snapshot values for display and lambdas for writes. Every write is
                // launched in the remembered scope, which is cancelled when OverlayRoot leaves
                // composition, so work still running at that point stops.
                PostCallOverlay(
                    contactName = resolvedContactName,
                    phoneNumber = phoneNumber,
                    bitmap = contactBitmap,
                    leadId = currentLeadId,
                    sessionNote = currentSessionNote,
                    currentCategory = displayCategory,
                    currentStatus = displayStatus,
                    notesHistory = notes,
                    tasks = tasks,
                    reminders = reminders,
                    categories = categoriesWithStatuses,
                    onSaveSession = { note, status ->
                        scope.launch {
                            // The holders let the save replace the lead id, the shown name and the
                            // note id held here; onClose is handed over so the save can close the
                            // overlay itself.
                            saveLeadAndNote(repository, phoneNumber, status, note, callLogRepo, dataStoreManager, onClose, currentLeadIdState, resolvedContactNameState, currentNoteIdState)
                        }
                    },
                    onSaveReminder = { dateTime, message ->
                        scope.launch {
                            // The holder lets the id used for the reminder replace currentLeadId.
                            scheduleLeadReminder(repository, phoneNumber, reminderRepository, dateTime, message, context, currentLeadIdState)
                        }
                    },
                    onAddTask = { title ->
                        scope.launch {
                            // Like the reminder save, this receives the lead-id holder rather than
                            // its current value, so the id it uses can replace currentLeadId.
                            saveTask(repository, phoneNumber, taskRepository, title, currentLeadIdState)
                        }
                    },
                    onTaskDone = { taskId, isDone -> scope.launch { taskRepository.setTaskCompleted(taskId, isDone) } },
                    onDeleteReminder = { reminderId -> scope.launch { reminderRepository.completeReminder(reminderId) } },
                    onUpdateLead = { newName, newStatus, newCategory ->
                        scope.launch {
                            // Passes the lead holder, read when the update runs.
                            updateLeadFromOverlay(repository, phoneNumber, newName, newStatus, newCategory, currentLeadIdState, leadState)
                        }
                    },
                    onOpenCalendar = {
                        val intent = Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra("title", "Meeting with $resolvedContactName")
                            .putExtra("description", "Call follow-up\nNote: $currentSessionNote")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is added because the intent starts from an
                            // overlay context and not from an activity. The "title" and
                            // "description" extras use the same keys as the CalendarContract event
                            // columns, so the insert screen is pre-filled with the name and the
                            // current session note.
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            // When no app can handle the insert intent, or the launch fails, the
                            // error is only printed and the overlay stays open.
                            e.printStackTrace()
                        }
                    },
                    onClose = onClose,
                    onFocusRequest = onFocusChange
                )
            }

            else -> {
                // Any other state (null, UNKNOWN, ...)
                IncomingCallCard(
                    contactName = resolvedContactName,
                    company = lead?.company,
                    phoneNumber = phoneNumber,
                    photoBitmap = contactBitmap,
                    category = displayCategory,
                    status = displayStatus,
                    notes = lead?.notes,
                    onClose = onClose
                )
            }
        }
    }
}

/**
 * Full-width card with square corners, shown before a call connects or when the state is unknown.
 * It has an avatar or initial, the name and number, a close button, and a row with a category
 * badge and the app logo. The accent colour comes from CategoryConstants for the category string.
 */
@Composable
fun IncomingCallCard(
    contactName: String,
    company: String?,
    phoneNumber: String,
    photoBitmap: ImageBitmap?,
    category: String,
    status: String,
    notes: String?,
    onClose: () -> Unit
) {
    val accentColor = CategoryConstants.getCategoryColor(category)
    val bgColor = CategoryConstants.getCategoryBgColor(category)

    // Categories outside the six listed, including the default "UNCATEGORIZED", get the Info icon.
    // For example, "CLIENT" gets Business and "UNCATEGORIZED" gets Info.
    val categoryIcon = when (category) {
        "LEAD" -> Icons.Default.Star
        "CLIENT" -> Icons.Default.Business
        "TEAM" -> Icons.Default.Person
        "PARTNER" -> Icons.Default.Build
        "PERSONAL" -> Icons.Default.Favorite
        "IGNORE" -> Icons.Default.Block
        else -> Icons.Default.Info
    }

    Box(
        modifier = Modifier.fillMaxWidth(),
        // Anchor to center.
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            elevation = CardDefaults.cardElevation(defaultElevation = 20.dp),
            shape = RoundedCornerShape(0.dp), // Full bleed look
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)) {

                // 1. Header Row: Avatar + Name
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier.fillMaxWidth()) {
                    // Avatar
                    Surface(
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        border = BorderStroke(2.dp, MaterialTheme.colorScheme.surface),
                        shadowElevation = 4.dp,
                        modifier = Modifier.size(60.dp)
                    ) {
                        if (photoBitmap != null) {
                            Image(bitmap = photoBitmap, contentDescription = "Contact Photo", contentScale = ContentScale.Crop, modifier = Modifier.size(60.dp))
                        } else {
                            // With no photo, the first character is shown uppercased: "Unknown"
                            // gives "U", and an empty name gives empty text.
                            Text(contactName.take(1).uppercase(), fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer)
                        }
                    }

                    Spacer(modifier = Modifier.width(16.dp))

                    // Name & Number
                    Column(modifier = Modifier.weight(1f)) {
                        // Limited to one ellipsized line, so a long name cannot push the number or
                        // the close button out of the row.
                        Text(
                            text = contactName,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.ExtraBold,
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.height(4.dp))
                        // Phone number below the name
                        Text(
                            text = phoneNumber,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Close Button (Top Right)
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier
                            .size(24.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(4.dp)
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))

                // 2. Context Row: category badge + app branding
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    // Category badge
                    Surface(
                        color = accentColor.copy(alpha = 0.08f),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, accentColor.copy(alpha = 0.15f))
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                        ) {
                            // contentDescription is null because the category is already given as
                            // text next to the icon.
                            Icon(
                                imageVector = categoryIcon,
                                contentDescription = null,
                                tint = accentColor,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            // Shows the display values worked out by the caller, for example "LEAD
                            // • New" or "UNCATEGORIZED • Saved".
                            Text(
                                text = "$category • $status",
                                style = MaterialTheme.typography.labelMedium,
                                color = accentColor,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // App branding
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The logo always comes from the same bundled drawable, whatever the
                        // category or call state.
                        Image(
                            painter = painterResource(id = R.drawable.sbs_logo),
                            contentDescription = "Orbit Logo",
                            modifier = Modifier.size(28.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Orbit Desk",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

/**
 * Round bubble with a photo or initial, not used by OverlayRoot in this file. The 72 dp clickable
 * box gives a larger touch area than the 60 dp visible circle, and a blank 24 dp dot sits at its
 * bottom-end corner, moved 4 dp inward on both axes.
 */
@Composable
fun SmallFloatingIcon(
    contactName: String,
    photoBitmap: ImageBitmap?,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(72.dp) // Touch target
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primaryContainer,
            shadowElevation = 8.dp,
            tonalElevation = 0.dp,
            modifier = Modifier.size(60.dp) // Visual icon
        ) {
            Box(contentAlignment = Alignment.Center) {
                if (photoBitmap != null) {
                    // matchParentSize fills the 60 dp circle without changing the size of the
                    // inner Box, and Crop keeps the aspect ratio by trimming the edges.
                    Image(bitmap = photoBitmap, contentDescription = "Contact Photo", modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                } else {
                    Text(
                        text = contactName.take(1).uppercase(),
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                }
            }
        }
        // Status Dot
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 4.dp,
            modifier = Modifier
                .size(24.dp)
                .align(Alignment.BottomEnd)
                .offset((-4).dp, (-4).dp),
            tonalElevation = 0.dp
        ) {}
    }
}

/**
 * Compact variant of the call card with a "Calling..." label, not used by OverlayRoot in this
 * file. Its avatar border and status line take the category accent colour, and the card uses half
 * the elevation of the incoming card.
 */
@Composable
fun OutgoingCallCard(
    contactName: String,
    phoneNumber: String,
    photoBitmap: ImageBitmap?,
    category: String,
    status: String,
    onClose: () -> Unit
) {
    val accentColor = CategoryConstants.getCategoryColor(category)

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            elevation = CardDefaults.cardElevation(defaultElevation = 10.dp),
            shape = RoundedCornerShape(0.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The 2 dp accent border marks the category on the avatar itself, in place of
                    // the separate badge row used by the incoming card.
                    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceVariant, border = BorderStroke(2.dp, accentColor), modifier = Modifier.size(50.dp)) {
                        if (photoBitmap != null) {
                            Image(bitmap = photoBitmap, contentDescription = "Contact Photo", contentScale = ContentScale.Crop)
                        } else {
                            Text(text = contactName.take(1).uppercase(), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(modifier = Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Calling...", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                        Text(contactName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                        // Same "category • status" format as the incoming card's badge, but
                        // without an icon.
                        Text(text = "$category • $status", style = MaterialTheme.typography.bodySmall, color = accentColor)
                    }
                    IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Close", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
        }
    }
}
