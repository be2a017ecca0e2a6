/*
 * Connects the period selector to the view model: the current period is read from state, and each
 * pick is passed to setPeriod.
 */
package www.sbstechnologies.sbscrm.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Period selector
 */
@Composable
fun LazyItemScope.PeriodSelectorItem(viewModel: DashboardViewModel, selectedPeriod: State<String>) {
    PeriodSelector(
        selectedPeriod = selectedPeriod.value,
        onPeriodSelected = { viewModel.setPeriod(it) }
    )
}
