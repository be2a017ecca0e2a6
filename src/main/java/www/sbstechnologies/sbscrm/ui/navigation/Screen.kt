/*
 * Lists the app's navigation destinations, each pairing a route string with the icon and label
 * shown for it.
 */
package www.sbstechnologies.sbscrm.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Sealed with object subtypes, so each destination is one instance and a when over Screen can
 * cover all six without an else.
 */
sealed class Screen(
    val route: String,
    val icon: ImageVector,
    val label: String
) {
    object Dashboard : Screen("dashboard", Icons.Default.Dashboard, "Dashboard")
    object Leads : Screen("leads", Icons.Default.Group, "Leads")
    object Calls : Screen("calls", Icons.Default.Call, "Calls")
    object Tasks : Screen("tasks", Icons.Default.CheckCircle, "Tasks")
    object Settings : Screen("settings", Icons.Default.Settings, "Settings")
    /**
     * Reuses the Settings icon, so only its route and label distinguish it.
     */
    object CategorySettings : Screen("category_settings", Icons.Default.Settings, "Categories")
}
