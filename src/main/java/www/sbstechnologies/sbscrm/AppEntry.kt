/*
 * Chooses light or dark theme from the stored theme mode and wraps the app in it: "DARK" or
 * "LIGHT" forces the choice, and any other value follows the system setting.
 */
package www.sbstechnologies.sbscrm

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import www.sbstechnologies.sbscrm.data.repository.SettingsRepository
import www.sbstechnologies.sbscrm.ui.theme.CRMCallTheme

@Composable
fun AppEntry() {
    val context = LocalContext.current
    val settings = remember { SettingsRepository.getInstance(context) }
    // Collecting the flow as state recomposes this function whenever the stored mode changes.
    val themeModeString by settings.themeMode.collectAsState()
    
    val isSystemDark = isSystemInDarkTheme()
    val useDark = when (themeModeString) {
        "DARK" -> true
        "LIGHT" -> false
        else -> isSystemDark // Follow the system setting
    }
    
    CRMCallTheme(darkTheme = useDark) {
        CRMCallApp()
    }
}
