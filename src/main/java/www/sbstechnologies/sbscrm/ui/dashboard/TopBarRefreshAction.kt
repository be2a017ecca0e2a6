/*
 * Adds an icon button to a top bar row that calls the view model's refresh on each tap.
 */
package www.sbstechnologies.sbscrm.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Refresh button in the top bar
 */
@Composable
fun RowScope.TopBarRefreshAction(viewModel: DashboardViewModel) {
    IconButton(onClick = { viewModel.refresh() }) {
        // The button shows only an icon, so this description gives screen readers a label to
        // speak.
        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
    }
}
