/*
 * Builds the app's navigation graph: a NavHost that starts at the dashboard maps each Screen route
 * to its composable screen, and mainScreens lists the five top-level destinations. Category
 * settings is not in mainScreens: the settings screen pushes it, and its back action pops it.
 */
package www.sbstechnologies.sbscrm.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import www.sbstechnologies.sbscrm.ui.calllog.CallLogsScreen
import www.sbstechnologies.sbscrm.ui.dashboard.DashboardScreen
import www.sbstechnologies.sbscrm.ui.leads.LeadsScreen
import www.sbstechnologies.sbscrm.ui.settings.CategorySettingsScreen
import www.sbstechnologies.sbscrm.ui.settings.SettingsScreen
import www.sbstechnologies.sbscrm.ui.tasks.TasksScreen

val mainScreens = listOf(
    Screen.Dashboard,
    Screen.Calls,
    Screen.Leads,
    Screen.Tasks,
    Screen.Settings
)

@Composable
fun AppNavigation(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    // startDestination must be one of the routes registered below, or building the graph fails.
    NavHost(
        navController = navController,
        startDestination = Screen.Dashboard.route,
        modifier = modifier
    ) {
        composable(Screen.Dashboard.route) {
            DashboardScreen()
        }

        composable(Screen.Calls.route) {
            // Among these screens, Calls alone gets the controller itself and can navigate by its
            // own choice.
            CallLogsScreen(navController = navController)
        }

        composable(Screen.Leads.route) {
            LeadsScreen()
        }

        composable(Screen.Tasks.route) {
            TasksScreen()
        }

        composable(Screen.Settings.route) {
            // Settings gets a callback instead of the controller, so its route change is decided
            // here.
            SettingsScreen(
                onCategorySettingsClick = {
                    navController.navigate(Screen.CategorySettings.route)
                }
            )
        }

        composable(Screen.CategorySettings.route) {
            CategorySettingsScreen(
                onBackClick = { navController.popBackStack() }
            )
        }
    }
}
