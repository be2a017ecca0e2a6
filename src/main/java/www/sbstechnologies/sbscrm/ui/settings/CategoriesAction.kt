/*
 * Shows one settings row whose click hands control to a caller-supplied navigation callback; the
 * class holds no state of its own.
 */
package www.sbstechnologies.sbscrm.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.runtime.Composable

/** Settings row navigating to the Categories & Statuses management screen. */
class CategoriesAction(
    private val onNavigateToCategories: () -> Unit
) {
    /**
     * Because it is an extension operator on ColumnScope, it can only be called inside a Column,
     * written as categoriesAction().
     */
    @Composable
    operator fun ColumnScope.invoke() {
        SettingsAction(
            icon = Icons.AutoMirrored.Filled.List,
            title = "Categories & Statuses",
            subtitle = "Manage lead categories and their statuses",
            onClick = onNavigateToCategories
        )
    }
}
