/*
 * Shows the category breakdown from the dashboard metrics state as an item in a lazy list.
 */
package www.sbstechnologies.sbscrm.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Category breakdown card
 */
@Composable
fun LazyItemScope.CategoryBreakdownItem(metrics: State<DashboardMetrics>) {
    // Reading metrics.value here makes this item recompose when the metrics state changes.
    CategoryBreakdownCard(breakdown = metrics.value.categoryBreakdown)
}
