/*
 * Renders a phone-call overlay in one of two forms, chosen by the expanded flag passed to invoke.
 * The expanded form is a full-screen transparent layer that collapses on an outside tap and hosts
 * InCallOverlay. The collapsed form is a draggable floating icon that expands on tap. Compose
 * state holders are shared with the caller, and their current values are read on each composition.
 * Each save, task and reminder action from the panel runs as a coroutine on the supplied scope,
 * handing the repositories and state holders to helper functions.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.entity.LeadEntity
import www.sbstechnologies.sbscrm.data.entity.NoteEntity
import www.sbstechnologies.sbscrm.data.entity.ReminderEntity
import www.sbstechnologies.sbscrm.data.entity.TaskEntity
import www.sbstechnologies.sbscrm.data.repository.CallLogRepository
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.data.repository.ReminderRepository
import www.sbstechnologies.sbscrm.data.repository.TaskRepository

/**
 * Holds the callbacks, repositories and state holders the caller owns. Because invoke reads the
 * holders' .value during composition, a change made by the caller or by a launched helper
 * recomposes the overlay with the new data.
 */
internal class OverlayRootExpandedContent(
    private val onExpandChange: (Boolean) -> Unit,
    private val onDrag: (Float, Float) -> Unit,
    private val isExpandedState: MutableState<Boolean>,
    private val phoneNumber: String,
    private val displayStatus: String,
    private val displayCategory: String,
    private val scope: CoroutineScope,
    private val repository: LeadRepository,
    private val leadState: State<LeadEntity?>,
    private val callLogRepository: CallLogRepository,
    private val reminderRepository: ReminderRepository,
    private val context: android.content.Context,
    private val taskRepository: TaskRepository,
    private val onFocusRequest: (Boolean) -> Unit,
    private val resolvedContactNameState: MutableState<String>,
    private val contactBitmapState: MutableState<ImageBitmap?>,
    private val currentLeadIdState: MutableState<Long>,
    private val currentSessionNoteState: MutableState<String>,
    private val notesHistoryState: State<List<NoteEntity>>,
    private val tasksState: State<List<TaskEntity>>,
    private val remindersState: State<List<ReminderEntity>>,
    private val categoriesWithStatusesState: State<List<CategoryWithStatuses>>,
    private val selectedTabState: MutableState<Int>,
    private val currentNoteIdState: MutableState<Long?>,
) {
        /**
         * The expanded argument alone selects the branch; isExpandedState is written here but not
         * read, so the caller must keep the two in step.
         */
        @Composable
        operator fun invoke(animatedContentScope: AnimatedContentScope, expanded: Boolean) {
            if (expanded) {
                // The full-size box catches taps outside the panel and collapses the overlay;
                // indication = null suppresses the ripple on the transparent layer.
                Box(modifier = Modifier
                    .fillMaxSize()
                    // The Overlay container is transparent.
                    .background(Color.Transparent)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // The shared state is set before the callback fires, so the caller already
                        // sees false when it is notified.
                        isExpandedState.value = false
                        onExpandChange(false)
                    },
                    contentAlignment = Alignment.Center
                ) {
                    // Consumes clicks so taps on the overlay do not collapse it
                    Box(
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { },
                        contentAlignment = Alignment.TopStart
                    ) {
                         // The panel receives plain snapshots of the holders. Its note edits and
                         // tab changes are written straight back into the shared state, so they
                         // survive a collapse and re-expand while this instance lives.
                         InCallOverlay(
                            contactName = resolvedContactNameState.value,
                            phoneNumber = phoneNumber,
                            contactPhoto = contactBitmapState.value,
                            leadId = currentLeadIdState.value,
                            currentStatus = displayStatus,
                            currentCategory = displayCategory,
                            sessionNote = currentSessionNoteState.value,
                            onSessionNoteChange = { newNote -> currentSessionNoteState.value = newNote },
                            notesHistory = notesHistoryState.value,
                            tasksHistory = tasksState.value,
                            remindersQueue = remindersState.value,
                            categoriesWithStatuses = categoriesWithStatusesState.value,
                            selectedTab = selectedTabState.value,
                            onTabSelected = { selectedTabState.value = it },
                            onUpdateLead = { leadName, leadStatus, leadCategory ->
                                scope.launch {
                                    // The holders themselves are passed, not their values, so the
                                    // helper reads lead id, name and note id as they are when the
                                    // coroutine runs. It can also write updated values back for
                                    // the next composition.
                                    saveLeadAndNote(
                                        repository,
                                        phoneNumber,
                                        leadName,
                                        leadStatus,
                                        leadCategory,
                                        callLogRepository,
                                        currentLeadIdState,
                                        resolvedContactNameState,
                                        leadState,
                                        currentSessionNoteState,
                                        currentNoteIdState
                                    )
                                }
                            },
                            onSaveReminder = { reminderTime, reminderTitle ->
                                scope.launch {
                                    // The reminder is scheduled against the same phone number and
                                    // lead id holder as the other actions. The context is
                                    // forwarded along with the chosen time and title.
                                    scheduleLeadReminder(repository, phoneNumber, reminderRepository, reminderTime, reminderTitle, context, currentLeadIdState)
                                }
                            },
                            onAddTask = { title ->
                                scope.launch {
                                    // A new task is tied to the lead by phone number and the
                                    // current lead id holder. The launch returns at once, so the
                                    // panel's task list changes only when tasksState is updated.
                                    createTaskForLead(repository, phoneNumber, taskRepository, title, currentLeadIdState)
                                }
                            },
                            onToggleTask = { taskId, isCompleted ->
                                scope.launch {
                                    // Toggling a task is fire-and-forget on the shared scope; the
                                    // toggle shows only once tasksState reflects the stored
                                    // result.
                                    setTaskCompleted(taskRepository, taskId, isCompleted)
                                }
                            },
                            onDismissReminder = { reminderId ->
                                scope.launch {
                                    // A dismissed reminder stays visible until remindersState
                                    // drops it.
                                    markReminderDone(reminderRepository, reminderId)
                                }
                            },
                            onOpenCalendar = {
                                val intent = android.content.Intent(android.content.Intent.ACTION_INSERT).apply {
                                    // ACTION_INSERT with the events URI opens a calendar app's
                                    // new-event screen, prefilled with the title and description
                                    // below.
                                    data = android.provider.CalendarContract.Events.CONTENT_URI
                                    // The name and note are read when the tap happens, so the
                                    // event carries the latest values. An empty session note still
                                    // yields the "Note: " line.
                                    putExtra(android.provider.CalendarContract.Events.TITLE, "Meeting with ${resolvedContactNameState.value}")
                                    putExtra(android.provider.CalendarContract.Events.DESCRIPTION, "Call follow-up\nNote: ${currentSessionNoteState.value}")
                                    // FLAG_ACTIVITY_NEW_TASK is required when startActivity is
                                    // called from a context that is not an Activity; without it
                                    // Android throws.
                                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                try {
                                    // This throws, for example with ActivityNotFoundException,
                                    // when no installed app handles the insert intent.
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    // The failure is only printed, so the tap silently does
                                    // nothing and the overlay stays open.
                                    e.printStackTrace()
                                }
                            },
                            onCollapse = {
                                isExpandedState.value = false
                                onExpandChange(false)
                            },
                            onFocusRequest = onFocusRequest
                        )
                    }
                }
            } else {
                // In the collapsed form, dragging moves the overlay and tapping expands it.
                Box(
                    modifier = Modifier
                        .pointerInput(Unit) {
                            // Each drag event reports only the offset since the previous event, in
                            // pixels, so the caller must add these deltas to the window position
                            // itself. The Unit key keeps the gesture handler from restarting on
                            // recomposition.
                            detectDragGestures { _, dragAmount ->
                                onDrag(dragAmount.x, dragAmount.y)
                            }
                        }
                ) {
                    // The icon shows the same resolved name and photo as the expanded panel.
                    SmallFloatingIcon(
                        contactName = resolvedContactNameState.value,
                        photoBitmap = contactBitmapState.value,
                        onClick = { isExpandedState.value = true; onExpandChange(true) }
                    )
                }
            }
        }
    }
