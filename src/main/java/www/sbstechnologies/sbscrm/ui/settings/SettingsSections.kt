/*
 * Supplies the building blocks of the settings list: a titled card section, action rows, switch
 * rows and permission rows. The rows share RowTexts for their title and subtitle. Each ColumnScope
 * extension builds one action object and calls its invoke inside with, so the rows are placed in
 * the card column that SettingsSection opens. SbsCrmSection shows the logo beside the label that
 * the package manager reports for the app.
 */
package www.sbstechnologies.sbscrm.ui.settings

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import www.sbstechnologies.sbscrm.R
import www.sbstechnologies.sbscrm.ui.theme.AppTextGray
import www.sbstechnologies.sbscrm.ui.theme.AppTextWhite

/** A titled card; its rows are laid out in a column. */
@Composable
fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The title sits above the card, outside it, so only the rows share the card background.
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
        )
        // Card's content lambda has a ColumnScope receiver, so callers can use column modifiers
        // such as weight in their rows.
        Card(Modifier.fillMaxWidth(), content = content)
    }
}

@Composable
private fun RowTexts(title: String, subtitle: String, modifier: Modifier) {
    // Callers pass weight(1f), so the two texts take whatever width is left beside the icon or the
    // trailing widget.
    Column(modifier) {
        Text(title, color = AppTextWhite, style = MaterialTheme.typography.bodyLarge)
        Text(subtitle, color = AppTextGray, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun SettingsAction(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // Because clickable comes before padding, the touch target includes the 16 dp padding around
    // the content.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, since the title text carries the meaning for accessibility.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(16.dp))
        RowTexts(title, subtitle, Modifier.weight(1f))
    }
}

/** The whole row toggles; a disabled row ignores taps. */
@Composable
fun SettingsSwitch(
    title: String,
    subtitle: String,
    isChecked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true
) {
    // toggleable passes the flipped value, so tapping a row with isChecked = false calls
    // onCheckedChange(true). When enabled is false, the row neither reacts to taps nor reports a
    // change.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = isChecked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RowTexts(title, subtitle, Modifier.weight(1f))
        // With onCheckedChange = null the Switch takes no clicks of its own and only shows the
        // state that the row's toggleable handles.
        Switch(checked = isChecked, onCheckedChange = null, enabled = enabled)
    }
}

@Composable
fun PermissionStatusRow(title: String, subtitle: String, isGranted: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RowTexts(title, subtitle, Modifier.weight(1f))
        // Granted is shown in fixed green and Not Granted in the theme's error colour. The row's
        // click fires whatever the state.
        Text(
            text = if (isGranted) "Granted" else "Not Granted",
            color = if (isGranted) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Each of these wrappers constructs its action object again on every recomposition and calls
 * invoke while the card's ColumnScope is still in scope.
 */
@Composable
internal fun ColumnScope.AppearanceSettings(themeMode: State<String>, showThemeDialog: MutableState<Boolean>) {
    with(ThemeModeAction(themeMode, showThemeDialog)) { invoke() }
}

@Composable
internal fun ColumnScope.SbsCrmConfigurationSettings(onNavigateToCategories: () -> Unit) {
    with(CategoriesAction(onNavigateToCategories)) { invoke() }
}

@Composable
internal fun ColumnScope.SystemPermissionSettings(context: Context) {
    with(OverlayPermissionActions(context)) { invoke() }
}

@Composable
internal fun ColumnScope.CallOverlaySettings(
    viewModel: SettingsViewModel,
    overlayEnabled: State<Boolean>,
    showForSavedContacts: State<Boolean>
) {
    with(OverlaySwitches(viewModel, overlayEnabled, showForSavedContacts)) { invoke() }
}

@Composable
internal fun ColumnScope.NotificationSettings(viewModel: SettingsViewModel, dailySummary: State<Boolean>) {
    with(DailySummarySwitch(viewModel, dailySummary)) { invoke() }
}

@Composable
internal fun ColumnScope.DataManagementSettings(showClearDataDialog: MutableState<Boolean>) {
    with(ClearDataAction(showClearDataDialog)) { invoke() }
}

/** The app's logo and name. */
@Composable
internal fun SbsCrmSection() {
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.sbs_logo), contentDescription = null, modifier = Modifier.size(40.dp))
        Spacer(Modifier.width(16.dp))
        // The name comes from the application info rather than a fixed string.
        Text(context.applicationInfo.loadLabel(context.packageManager).toString(), color = AppTextWhite, fontWeight = FontWeight.Bold)
    }
}
