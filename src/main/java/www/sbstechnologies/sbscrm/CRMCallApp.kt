/*
 * Builds the root screen: a Scaffold whose bottom bar has one item for each entry of mainScreens
 * and whose body hosts AppNavigation, both driven by the same NavController. The current
 * back-stack entry is observed as state, so the highlighted item follows navigation from any
 * source, not only taps on the bar.
 */
package www.sbstechnologies.sbscrm

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import www.sbstechnologies.sbscrm.ui.navigation.AppNavigation
import www.sbstechnologies.sbscrm.ui.navigation.mainScreens

/** The app's frame: the bottom bar over [mainScreens] and the navigation graph above it. */
@Composable
fun CRMCallApp() {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // The route is null until the graph shows a destination; selection compares exact route
    // strings, so a destination whose route matches no main screen leaves every item unselected.
    val currentRoute = backStackEntry?.destination?.route
    Scaffold(
        bottomBar = {
            NavigationBar {
                mainScreens.forEach { screen ->
                    NavigationBarItem(
                        selected = currentRoute == screen.route,
                        onClick = {
                            navController.navigate(screen.route) {
                                // Popping to the start destination keeps the back stack at the
                                // start screen plus one tab, so switching tabs does not grow it;
                                // saveState keeps the popped tab's state so restoreState can bring
                                // it back, and launchSingleTop stops a second copy when the shown
                                // tab is tapped again.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(screen.icon, contentDescription = null) },
                        label = { Text(screen.label, maxLines = 1) }
                    )
                }
            }
        }
    ) { innerPadding ->
        AppNavigation(navController, Modifier.padding(innerPadding))
    }
}
