/*
 * Builds two permission rows. The first shows whether the app may draw over other apps and opens
 * the system overlay-permission screen for this package. The second opens this app's details page
 * in system settings. Both click handlers start Activities through the held Context, and each is
 * remembered per Context.
 */
package www.sbstechnologies.sbscrm.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings as SettingsIcon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Overlay/permission rows: the "Call Overlay" permission status and "Manage App Permissions". */
class OverlayPermissionActions(private val context: Context) {
    @Composable
    operator fun ColumnScope.invoke() {
        // This is read directly and not held in State, so a change made in system settings shows
        // up only when this composable next recomposes.
        val hasOverlayPerm = Settings.canDrawOverlays(context)
        val openOverlaySettings = remember(context) {
            {
                // The package: URI points the system screen at this app's own entry rather than a
                // general list.
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")
                )
                context.startActivity(intent)
            }
        }
        PermissionStatusRow(
            title = "Call Overlay",
            subtitle = "Required to show popup during calls",
            isGranted = hasOverlayPerm,
            onClick = openOverlaySettings
        )

        val openAppSettings = remember(context) {
            {
                // This uses the same package: URI scoping, but it targets the app-details page
                // where runtime permissions are granted.
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")
                )
                context.startActivity(intent)
            }
        }
        SettingsAction(
            icon = Icons.Default.SettingsIcon,
            title = "Manage App Permissions",
            subtitle = "Call Logs, Phone State, Contacts",
            onClick = openAppSettings
        )
    }
}
