/*
 * Lays out the settings screen as one vertically scrolling column: a header, then seven titled
 * sections in a fixed order. Each section is filled by its own composable that gets only the
 * values or callbacks it needs. All state is hoisted to the caller, and apart from the remembered
 * scroll position this function keeps none, so recomposition follows the State objects passed in.
 * Read-only settings arrive as State, while the two dialog flags arrive as MutableState so the
 * sections can set them.
 */
package www.sbstechnologies.sbscrm.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import www.sbstechnologies.sbscrm.ui.theme.AppTextWhite

/**
 * Applies paddingValues before verticalScroll, so the padding stays fixed around the scrolling
 * area instead of scrolling away with the content; viewModel is shared by the overlay and
 * notification sections.
 */
@Composable
internal fun SettingsScreenBody(
    paddingValues: PaddingValues,
    themeMode: State<String>,
    showThemeDialog: MutableState<Boolean>,
    onNavigateToCategories: () -> Unit,
    context: Context,
    viewModel: SettingsViewModel,
    overlayEnabled: State<Boolean>,
    showForSavedContacts: State<Boolean>,
    dailySummary: State<Boolean>,
    showClearDataDialog: MutableState<Boolean>
) {
    // Content
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Text(
            text = "Settings",
            style = MaterialTheme.typography.headlineMedium,
            color = AppTextWhite,
            modifier = Modifier.padding(16.dp)
        )

        // Appearance Settings
        SettingsSection(title = "Appearance") {
            AppearanceSettings(themeMode = themeMode, showThemeDialog = showThemeDialog)
        }

        // SBS CRM Configuration
        SettingsSection(title = "SBS CRM Configuration") {
            SbsCrmConfigurationSettings(onNavigateToCategories = onNavigateToCategories)
        }

        // System Permissions
        SettingsSection(title = "System Permissions") {
            // Only section that is given the Context.
            SystemPermissionSettings(context = context)
        }

        // Call Overlay Settings
        SettingsSection(title = "Call Overlay") {
            // Overlay values come in read-only, and changes go through viewModel, so the switches
            // move only after the caller's State objects update.
            CallOverlaySettings(viewModel = viewModel, overlayEnabled = overlayEnabled, showForSavedContacts = showForSavedContacts)
        }

        // Notification Settings
        SettingsSection(title = "Notifications") {
            NotificationSettings(viewModel = viewModel, dailySummary = dailySummary)
        }

        // Data Management
        SettingsSection(title = "Data Management") {
            DataManagementSettings(showClearDataDialog = showClearDataDialog)
        }

        // SBS CRM
        SettingsSection(title = "SBS CRM") {
            SbsCrmSection()
        }

        // Adds 32 dp below the last section so it does not end flush with the bottom edge when
        // fully scrolled.
        Spacer(modifier = Modifier.height(32.dp))
    }
}
