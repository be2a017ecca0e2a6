/*
 * Turns tasks and pending reminders from the repositories into list items joined with their lead's
 * contact details, and exposes them as state flows for the screen. Each load function starts one
 * collector in viewModelScope that combines a repository flow with the lead list, so a change to
 * either list rebuilds and re-sorts the items. The action methods look an item up in the current
 * snapshot and write the changed entity back through its repository; the open collectors then pick
 * up the change. `getRemindersForDate` filters the reminder snapshot to a single calendar day.
 */
package www.sbstechnologies.sbscrm.ui.tasks

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.data.repository.ReminderRepository
import www.sbstechnologies.sbscrm.data.repository.TaskRepository

class TasksViewModel(application: Application) : AndroidViewModel(application) {

    private val taskRepository = TaskRepository.getInstance(application)
    private val reminderRepository = ReminderRepository.getInstance(application)
    private val leadRepository = LeadRepository.getInstance(application)

    private val _tasks = MutableStateFlow<List<TaskItem>>(emptyList())
    val tasks: StateFlow<List<TaskItem>> = _tasks.asStateFlow()

    private val _reminders = MutableStateFlow<List<ReminderItem>>(emptyList())
    val reminders: StateFlow<List<ReminderItem>> = _reminders.asStateFlow()

    private val _selectedDate = MutableStateFlow(Calendar.getInstance().timeInMillis)
    val selectedDate: StateFlow<Long> = _selectedDate.asStateFlow()

    // refresh replaces these collectors instead of adding more beside them.
    private var tasksJob: Job? = null
    private var remindersJob: Job? = null

    init {
        loadTasks()
        loadReminders()
    }

    private fun loadTasks() {
        // Cancelling the previous collector first keeps a single live collector per list, so a
        // refresh cannot leave two collectors writing to `_tasks`.
        tasksJob?.cancel()
        tasksJob = viewModelScope.launch {
            combine(
                taskRepository.getAllTasksWithLead(),
                leadRepository.getAllLeads()
            ) { taskLeads, allLeads ->
                taskLeads.map { taskLead ->
                    val lead = allLeads.find { it.id == taskLead.task.leadId }
                    TaskItem(
                        task = taskLead.task,
                        contactName = lead?.contactName ?: "Unknown",
                        phoneNumber = lead?.phoneNumber ?: "",
                        category = lead?.category ?: "UNCATEGORIZED",
                        status = lead?.status ?: "New"
                    )
                }
            }.collect { taskItems ->
                _tasks.value = taskItems.sortedWith(
                    compareByDescending<TaskItem> { !it.task.completed }
                        .thenByDescending { it.task.createdAt }
                )
            }
        }
    }

    private fun loadReminders() {
        remindersJob?.cancel()
        remindersJob = viewModelScope.launch {
            combine(
                reminderRepository.getPendingReminders(),
                leadRepository.getAllLeads()
            ) { reminders, allLeads ->
                reminders.map { reminder ->
                    val lead = allLeads.find { it.id == reminder.leadId }
                    ReminderItem(
                        reminder = reminder,
                        contactName = lead?.contactName ?: "Unknown",
                        phoneNumber = lead?.phoneNumber ?: "",
                        category = lead?.category ?: "UNCATEGORIZED"
                    )
                }
            }.collect { reminderItems ->
                _reminders.value = reminderItems.sortedBy { it.reminder.triggerAt }
            }
        }
    }

    fun toggleTaskComplete(taskId: Long) {
        viewModelScope.launch {
            // If the id is not in the current snapshot, for example because it has not loaded yet
            // or was already deleted, the call does nothing. The updated task reaches the UI only
            // through the collector.
            val taskItem = _tasks.value.find { it.task.id == taskId } ?: return@launch
            taskRepository.updateTask(
                taskItem.task.copy(completed = !taskItem.task.completed)
            )
        }
    }

    fun deleteTask(taskId: Long) {
        viewModelScope.launch {
            val taskItem = _tasks.value.find { it.task.id == taskId } ?: return@launch
            taskRepository.deleteTask(taskItem.task)
        }
    }

    fun setSelectedDate(timestamp: Long) {
        // This only stores the value for observers; `getRemindersForDate` takes its date as an
        // argument and does not read it.
        _selectedDate.value = timestamp
    }

    fun getRemindersForDate(date: Long): List<ReminderItem> {
        // The day is bounded in the device's default time zone. For example, a timestamp at 15:30
        // gives a range from 00:00:00.000 through 23:59:59.999 of that same local day.
        val calendar = Calendar.getInstance().apply { timeInMillis = date }
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startOfDay = calendar.timeInMillis

        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        val endOfDay = calendar.timeInMillis

        // The result is a one-time snapshot of the reminders already loaded, so it does not update
        // when `reminders` changes later.
        return _reminders.value.filter { reminder ->
            reminder.reminder.triggerAt in startOfDay..endOfDay
        }
    }

    fun markReminderComplete(reminderId: Long) {
        viewModelScope.launch {
            // The copy sets `completed` to true, and nothing here sets it back to false.
            val reminderItem = _reminders.value.find { it.reminder.id == reminderId } ?: return@launch
            reminderRepository.updateReminder(
                reminderItem.reminder.copy(completed = true)
            )
        }
    }

    /**
     * Each load function cancels its own running collector and starts a fresh one.
     */
    fun refresh() {
        loadTasks()
        loadReminders()
    }
}
