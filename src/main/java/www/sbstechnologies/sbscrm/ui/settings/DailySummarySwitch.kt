/*
 * Shows a toggle bound to an externally owned boolean State and forwards each change to
 * SettingsViewModel.setDailySummary; the switch shows whatever the State holds, so it moves only
 * once that State updates.
 */
package www.sbstechnologies.sbscrm.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** "Daily Summary" toggle for the morning pending-tasks report. */
class DailySummarySwitch(
    private val viewModel: SettingsViewModel,
    private val dailySummary: State<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // remember keyed on viewModel reuses one bound method reference until a different view
        // model is passed in.
        SettingsSwitch(
            title = "Daily Summary",
            subtitle = "Receive a morning report of pending tasks",
            isChecked = dailySummary.value,
            onCheckedChange = remember(viewModel) { viewModel::setDailySummary }
        )
    }
}
