/*
 * Builds the dashboard's summary for a chosen time period and publishes it through the metrics
 * StateFlow. Each load reads calls, leads, tasks and pending reminders once from their
 * repositories. It then filters and counts them and replaces the metrics with a single new
 * DashboardMetrics. The selected period lives in its own StateFlow and is read when a load starts,
 * so setPeriod stores it before reloading. Loads run in viewModelScope, and each new load, whether
 * from init, setPeriod or refresh, cancels the one before it.
 */
package www.sbstechnologies.sbscrm.ui.dashboard

import android.app.Application
import android.text.format.DateUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import www.sbstechnologies.sbscrm.data.repository.CallLogRepository
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.data.repository.ReminderRepository
import www.sbstechnologies.sbscrm.data.repository.TaskRepository

class DashboardViewModel(application: Application) : AndroidViewModel(application) {

    private val leadRepository = LeadRepository.getInstance(application)
    private val callLogRepository = CallLogRepository.getInstance(application)
    private val taskRepository = TaskRepository.getInstance(application)
    private val reminderRepository = ReminderRepository.getInstance(application)

    /**
     * Starts as a default DashboardMetrics and is replaced whole only when a load finishes without
     * an exception, so a failed load leaves the previous value showing.
     */
    private val _metrics = MutableStateFlow(DashboardMetrics())
    val metrics: StateFlow<DashboardMetrics> = _metrics.asStateFlow()

    /**
     * getTimeRange handles "today", "week" and "month"; any other string gives a range that starts
     * and ends at the same current moment.
     */
    private val _selectedPeriod = MutableStateFlow("today")
    val selectedPeriod: StateFlow<String> = _selectedPeriod.asStateFlow()

    /**
     * Kept only so the next call to loadMetrics can cancel the load still in flight.
     */
    private var loadJob: Job? = null

    init {
        loadMetrics()
    }

    /**
     * The value is stored before loading because loadMetrics reads _selectedPeriod inside its
     * coroutine rather than taking a parameter.
     */
    fun setPeriod(period: String) {
        _selectedPeriod.value = period
        loadMetrics()
    }

    private fun loadMetrics() {
        // An earlier load still running is cancelled, so metrics of a period no longer selected
        // never replace the latest ones.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                // The period is read once, so every filter in this load works on the same range
                // even if setPeriod is called meanwhile.
                val period = _selectedPeriod.value
                val (startOfPeriod, endOfPeriod) = getTimeRange(period)

                // Load call logs for selected period
                val allCallLogs = leadRepository.getRecentCalls(Int.MAX_VALUE).firstOrNull() ?: emptyList()
                // Every stored call is read, newest first, and filtered to the period, so no call
                // in the period is left uncounted.
                val callLogs = allCallLogs.filter {
                    // Both ends are inclusive, and the end is the moment getTimeRange ran, so a
                    // call logged after that waits for the next load.
                    it.callLog.timestamp in startOfPeriod..endOfPeriod
                }

                // Load leads
                val leads = leadRepository.getAllLeads().firstOrNull() ?: emptyList()

                // Load tasks
                val tasks = taskRepository.getAllTasksWithLead().firstOrNull() ?: emptyList()

                // Load reminders due within the next 7 days
                val reminders = reminderRepository.getPendingReminders().firstOrNull() ?: emptyList()
                // A reminder that is already past due is left out even though it is still pending,
                // and now is taken again for each reminder.
                val upcomingReminders = reminders.filter { reminder ->
                    val now = System.currentTimeMillis()
                    val sevenDaysFromNow = now + DateUtils.WEEK_IN_MILLIS // 7 days in millis
                    reminder.triggerAt in now..sevenDaysFromNow
                }

                // Calculate category breakdown
                val categoryBreakdown = leads.groupBy { it.category }
                    .mapValues { it.value.size }
                    .toSortedMap()

                // Calculate metrics
                val totalCallsToday = callLogs.size
                // Only the start of the period is checked here, unlike the call filter, which also
                // checks the end.
                val newLeadsToday = leads.count { it.startTime >= startOfPeriod }
                // Task totals count every task regardless of the selected period.
                val completedTasks = tasks.count { it.task.completed }
                val totalTasks = tasks.size

                // Create recent activity - combine calls and leads
                val activityItems = mutableListOf<ActivityItem>()

                // Add call activities
                callLogs.take(3).forEach { log ->
                    activityItems.add(
                        ActivityItem(
                            description = "Call ${if (log.callLog.callType == "INCOMING") "from" else "to"} ${log.callLog.contactName ?: log.callLog.phoneNumber}",
                            timestamp = log.callLog.timestamp,
                            type = "call"
                        )
                    )
                }

                // Add lead activities
                leads.sortedByDescending { it.startTime }.take(2).forEach { lead ->
                    activityItems.add(
                        ActivityItem(
                            description = "New ${lead.category}: ${lead.contactName ?: lead.phoneNumber}",
                            timestamp = lead.startTime,
                            type = "lead"
                        )
                    )
                }

                // At most five items exist, three calls and two leads, so take(5) only reorders.
                // For example, calls at 10:00, 9:00 and 8:00 with leads at 9:30 and 7:00 give
                // 10:00, 9:30, 9:00, 8:00, 7:00.
                val recentActivity = activityItems
                    .sortedByDescending { it.timestamp }
                    .take(5)

                // Convert reminders to ReminderItems with contact details
                val reminderItems = upcomingReminders.map { reminder ->
                    val lead = leads.find { it.id == reminder.leadId }
                    // A reminder whose lead is not among the loaded leads still appears, with
                    // "Unknown", an empty phone number and "UNCATEGORIZED".
                    ReminderItem(
                        id = reminder.id,
                        contactName = lead?.contactName ?: "Unknown",
                        phoneNumber = lead?.phoneNumber ?: "",
                        message = reminder.message,
                        triggerAt = reminder.triggerAt,
                        category = lead?.category ?: "UNCATEGORIZED"
                    )
                }

                // Assigning one new object means collectors see all fields of a load change
                // together.
                _metrics.value = DashboardMetrics(
                    callsToday = totalCallsToday,
                    newLeadsToday = newLeadsToday,
                    tasksCompleted = completedTasks,
                    totalTasks = totalTasks,
                    categoryBreakdown = categoryBreakdown,
                    upcomingReminders = reminderItems,
                    recentActivity = recentActivity
                )
            } catch (e: Exception) {
                // The failure is only printed, and no metrics are published for this load.
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns epoch milliseconds from the device's default time zone and locale; the start is
     * midnight of the period's first day and the end is now.
     */
    private fun getTimeRange(period: String): Pair<Long, Long> {
        val calendar = Calendar.getInstance()
        val now = calendar.timeInMillis

        return when (period) {
            "today" -> {
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                Pair(calendar.timeInMillis, now)
            }
            "week" -> {
                // The locale's first day of week sets the start. For example, on a Wednesday with
                // Monday first, the range begins Monday at 00:00.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                Pair(calendar.timeInMillis, now)
            }
            "month" -> {
                // Moves to the first day of the current month before clearing the time of day.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                Pair(calendar.timeInMillis, now)
            }
            else -> Pair(calendar.timeInMillis, now)
        }
    }

    /**
     * Reloads with the current period, the same as calling setPeriod with the unchanged value.
     */
    fun refresh() {
        loadMetrics()
    }
}
