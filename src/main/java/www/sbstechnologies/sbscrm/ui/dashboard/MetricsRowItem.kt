/*
 * Unpacks the dashboard metrics state into the four counts that MetricsRow displays, as an item in
 * a lazy list.
 */
package www.sbstechnologies.sbscrm.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Metrics row
 */
@Composable
fun LazyItemScope.MetricsRowItem(metrics: State<DashboardMetrics>) {
    // Reading metrics.value makes this row recompose whenever the metrics state changes.
    MetricsRow(
        callsToday = metrics.value.callsToday,
        newLeadsToday = metrics.value.newLeadsToday,
        tasksCompleted = metrics.value.tasksCompleted,
        totalTasks = metrics.value.totalTasks
    )
}
