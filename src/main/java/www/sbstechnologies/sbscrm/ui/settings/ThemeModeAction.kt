/*
 * Shows the theme settings row with a subtitle derived from a string mode held in State. A click
 * only raises a shared flag, so a dialog elsewhere can open.
 */
package www.sbstechnologies.sbscrm.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Settings row that opens the theme-mode dialog. */
class ThemeModeAction(
    private val themeMode: State<String>,
    private val showThemeDialog: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The subtitle matches exact strings: "LIGHT" gives Light and "DARK" gives Dark. Any other
        // value, such as lowercase "dark" or "SYSTEM", falls back to System Default.
        SettingsAction(
            icon = Icons.Default.DarkMode,
            title = "Theme",
            subtitle = when (themeMode.value) {
                "LIGHT" -> "Light"
                "DARK" -> "Dark"
                else -> "System Default"
            },
            onClick = remember { { showThemeDialog.value = true } }
        )
    }
}
