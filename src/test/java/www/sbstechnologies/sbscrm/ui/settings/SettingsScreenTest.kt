/*
 * Tests the Settings tab: theme choice, the daily summary switch, clearing all data, the overlay
 * permission rows and the overlay switches. Each check acts through the UI and then reads
 * SettingsRepository or LeadRepository, both fetched for the application. row scrolls the
 * clickable node with the given title into view before it is used. The theme test reopens the
 * activity to check the stored values, then sets the theme back to SYSTEM.
 */
package www.sbstechnologies.sbscrm.ui.settings

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import www.sbstechnologies.sbscrm.MainActivity
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.data.repository.SettingsRepository
import www.sbstechnologies.sbscrm.writePng

/** The Settings tab of MainActivity. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Uses the application, not rule.activity, so it still works after the rule's activity is
     * closed.
     */
    private val settings get() = SettingsRepository.getInstance(RuntimeEnvironment.getApplication())
    private val leads get() = LeadRepository.getInstance(RuntimeEnvironment.getApplication())

    private fun open(tab: String = "Settings") = rule.onNode(hasText(tab) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).performClick()
    /**
     * Matches the whole clickable row. Its text can also include the current value, such as the
     * theme name.
     */
    private fun row(title: String) = rule.onNode(hasText(title) and hasClickAction()).performScrollTo()

    /** Draws the activity into target/settings-[name].png; true when its background is dark. */
    private fun shotIsDark(name: String): Boolean {
        rule.waitForIdle()
        val bitmap = rule.activity.window.decorView.writePng("settings-$name.png")
        // Samples one pixel 4 px from the right edge, halfway down. A luminance below 0.5 counts
        // as dark.
        return Color.luminance(bitmap.getPixel(bitmap.width - 4, bitmap.height / 2)) < 0.5f
    }

    @Test
    fun themeSwitchAndClearDataFromSettingsTab() {
        // A lead is inserted so that Clear All Data has something to remove.
        runBlocking { leads.insertOrUpdateLead("+1 555 0199", "Clear Me") }
        open()
        for ((label, mode, dark) in listOf(Triple("Light", "LIGHT", false), Triple("Dark", "DARK", true))) {
            row("Theme").performClick()
            rule.onNode(hasText(label) and isSelectable()).performClick()
            // After picking, the Theme row shows the chosen label.
            rule.onNode(hasText("Theme") and hasText(label)).assertExists()
            assertEquals(mode, settings.themeMode.value)
            assertEquals(dark, shotIsDark(label.lowercase()))
        }

        val daily = settings.dailySummary.value
        row("Daily Summary").performClick()
        // Each tap flips the stored value.
        assertEquals(!daily, settings.dailySummary.value)

        row("Clear All Data").performClick()
        rule.onNodeWithText("Cancel").performClick()
        // Cancel must leave the leads in place.
        assertTrue(runBlocking { leads.getLeadCount().first() } > 0)
        row("Clear All Data").performClick()
        rule.onNodeWithText("Clear").performClick()
        rule.waitUntil(15000) { runBlocking { leads.getLeadCount().first() } == 0 }

        // A new activity shows the stored switch and theme.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            open()
            // The switch was flipped once above, so the new activity must show the opposite of
            // daily.
            row("Daily Summary").apply { if (daily) assertIsOff() else assertIsOn() }
            rule.onNode(hasText("Theme") and hasText("Dark")).assertExists()
        }
        // Resets the theme stored by this test.
        settings.setThemeMode("SYSTEM")
    }

    @Test
    fun permissionRowsShowOverlayStateAndOpenSystemPages() {
        // Robolectric's answer to whether the app may draw overlays, read by the Call Overlay row.
        ShadowSettings.setCanDrawOverlays(false)
        open()
        row("Call Overlay").assert(hasText("Not Granted")).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val page = Uri.parse("package:www.sbstechnologies.sbscrm")
        // Intents are compared as URI strings, which cover the action and the package data.
        assertEquals(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page).toUri(0), app.nextStartedActivity.toUri(0))
        row("Manage App Permissions").performClick()
        assertEquals(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page).toUri(0), app.nextStartedActivity.toUri(0))

        ShadowSettings.setCanDrawOverlays(true)
        // Switching away and back makes the tab read the permission again.
        open("Dashboard"); open()
        row("Call Overlay").assert(hasText("Granted"))
    }

    @Test
    fun savedContactsSwitchFollowsOverlaySwitch() {
        // The dependent switch is expected to be disabled while the overlay is off.
        settings.setOverlayEnabled(false)
        open()
        row("Show for Saved Contacts").assertIsNotEnabled()
        row("Enable Overlay").performClick()
        // The tap stores the new value at once.
        assertTrue(settings.overlayEnabled.value)
        row("Show for Saved Contacts").assertIsEnabled()
    }
}
