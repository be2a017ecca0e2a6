/*
 * Shows two toggles backed by caller-owned States and forwards each change to the matching
 * SettingsViewModel setter. The second toggle depends on the first and is enabled only while
 * overlayEnabled holds true.
 */
package www.sbstechnologies.sbscrm.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Overlay toggles: "Enable Overlay" and its dependent "Show for Saved Contacts". */
class OverlaySwitches(
    private val viewModel: SettingsViewModel,
    private val overlayEnabled: State<Boolean>,
    private val showForSavedContacts: State<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        SettingsSwitch(
            title = "Enable Overlay",
            subtitle = "Show caller details during incoming calls",
            isChecked = overlayEnabled.value,
            onCheckedChange = remember(viewModel) { viewModel::setOverlayEnabled }
        )
        // enabled follows overlayEnabled.value, so turning the overlay off disables this row but
        // does not change showForSavedContacts in this code.
        SettingsSwitch(
            title = "Show for Saved Contacts",
            subtitle = "Display overlay even for contacts already in your phone",
            isChecked = showForSavedContacts.value,
            onCheckedChange = remember(viewModel) { viewModel::setShowForSavedContacts },
            enabled = overlayEnabled.value
        )
    }
}
