/*
 * Immutable snapshot of dashboard counts and lists; every field defaults to zero or empty, giving
 * a blank starting state.
 */
package www.sbstechnologies.sbscrm.ui.dashboard

data class DashboardMetrics(
    val callsToday: Int = 0,
    val newLeadsToday: Int = 0,
    val tasksCompleted: Int = 0,
    val totalTasks: Int = 0,
    val categoryBreakdown: Map<String, Int> = emptyMap(),
    val upcomingReminders: List<ReminderItem> = emptyList(),
    val recentActivity: List<ActivityItem> = emptyList()
)
