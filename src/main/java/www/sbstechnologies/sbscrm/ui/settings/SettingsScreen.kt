/*
 * Builds the settings screen. It collects the theme mode and the overlay, saved-contacts and
 * daily-summary flags from SettingsViewModel as State objects and passes them to
 * SettingsScreenBody together with two dialog flags. The flags are handed down as MutableState, so
 * writes made inside the body reach the checks in this function, which shows the theme picker or
 * the clear-data confirmation while the matching flag is true. Both dialogs write through the view
 * model and then clear their own flag.
 */
package www.sbstechnologies.sbscrm.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import www.sbstechnologies.sbscrm.ui.theme.AppTextGray
import www.sbstechnologies.sbscrm.ui.theme.AppTextWhite

/** Stored theme modes and their labels, in the order the dialog lists them. */
private val themeModes = listOf("SYSTEM" to "System default", "LIGHT" to "Light", "DARK" to "Dark")

@Composable
fun SettingsScreen(onCategorySettingsClick: () -> Unit, viewModel: SettingsViewModel = viewModel()) {
    // The mode is kept as a State rather than a value, so the body and the picker rows read the
    // current stored mode each time they compose.
    val themeMode = viewModel.themeMode.collectAsState()
    // These dialog flags are plain remember state, so an open dialog does not survive a
    // configuration change.
    val showThemeDialog = remember { mutableStateOf(false) }
    val showClearDataDialog = remember { mutableStateOf(false) }

    // LocalContext.current is read here during composition and passed down as a plain Context.
    Scaffold { paddingValues ->
        SettingsScreenBody(
            paddingValues = paddingValues,
            themeMode = themeMode,
            showThemeDialog = showThemeDialog,
            onNavigateToCategories = onCategorySettingsClick,
            context = LocalContext.current,
            viewModel = viewModel,
            overlayEnabled = viewModel.overlayEnabled.collectAsState(),
            showForSavedContacts = viewModel.showForSavedContacts.collectAsState(),
            dailySummary = viewModel.dailySummary.collectAsState(),
            showClearDataDialog = showClearDataDialog
        )
    }

    // Picking a mode stores it and closes the dialog; the app theme follows the stored mode.
    if (showThemeDialog.value) {
        AlertDialog(
            onDismissRequest = { showThemeDialog.value = false },
            title = { Text("Choose Theme", color = AppTextWhite) },
            text = {
                Column {
                    // One row is built per themeModes entry, in list order. Only the stored string
                    // is compared with themeMode, and the label is only displayed.
                    for ((mode, label) in themeModes) {
                        // The selectable modifier on the whole row takes the tap and gives the row
                        // the radio-button role, so the RadioButton inside gets onClick = null.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(selected = themeMode.value == mode, role = Role.RadioButton) {
                                    // Tapping the mode that is already selected still calls
                                    // setThemeMode before the dialog closes.
                                    viewModel.setThemeMode(mode)
                                    showThemeDialog.value = false
                                }
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = themeMode.value == mode, onClick = null)
                            Spacer(Modifier.width(12.dp))
                            Text(label, color = AppTextWhite)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showThemeDialog.value = false }) { Text("Cancel", color = AppTextGray) }
            }
        )
    }

    // Data is cleared only by the Clear button. Cancel and an outside tap just reset the flag.
    if (showClearDataDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearDataDialog.value = false },
            title = { Text("Clear All Data?", color = AppTextWhite) },
            text = { Text("This permanently deletes all leads and their history.", color = AppTextGray) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.clearAllData()
                    showClearDataDialog.value = false
                }) { Text("Clear") }
            },
            dismissButton = {
                TextButton(onClick = { showClearDataDialog.value = false }) { Text("Cancel", color = AppTextGray) }
            }
        )
    }
}
