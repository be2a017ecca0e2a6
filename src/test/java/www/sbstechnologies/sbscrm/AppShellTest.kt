/*
 * Starts MainActivity under Robolectric with native graphics and checks the app shell around it.
 * The first test taps each bottom-bar tab in turn and asserts a label that shows the screen it
 * opened, then saves a PNG of the window. The second test stores the DARK theme mode before
 * launching its own activity and checks that a pixel near the bottom edge is dark. Tabs are
 * matched by their text and the Tab role, so screen text with the same word is not clicked.
 */
package www.sbstechnologies.sbscrm

import android.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import www.sbstechnologies.sbscrm.data.repository.SettingsRepository

/** MainActivity opens the themed app on the Dashboard and the bottom bar reaches every tab. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnDashboardAndBottomBarReachesEveryScreen() {
        compose.onNodeWithText("Leads by Category").assertExists()
        tab("Calls").performClick()
        compose.onNodeWithText("Missed").assertExists()
        tab("Leads").performClick()
        // The tab label is one of the two nodes and the Leads screen shows the word once more, so
        // exactly two must match.
        compose.onAllNodesWithText("Leads").assertCountEquals(2)
        tab("Tasks").performClick()
        compose.onNodeWithText("Pending Reminders").assertExists()
        tab("Settings").performClick()
        compose.onNodeWithText("Clear All Data").assertExists()
        tab("Dashboard").performClick()
        compose.onNodeWithText("Leads by Category").assertExists()
        // The screenshot is taken after the tour ends back on the Dashboard.
        writeScreenshot(compose.activity, "app-shell.png")
    }

    @Test
    fun storedDarkModeGivesTheDarkScheme() {
        // The rule's activity was already started with the earlier mode, so the mode is stored
        // first and a second activity is launched to read it.
        val settings = SettingsRepository.getInstance(ApplicationProvider.getApplicationContext())
        settings.setThemeMode("DARK")
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity { activity ->
                    val bitmap = writeScreenshot(activity, "app-shell-dark.png")
                    // This samples the middle column 4 px above the bottom edge, which falls on
                    // the bottom bar; a luminance under 0.2 counts as dark.
                    val bottomBar = bitmap.getPixel(bitmap.width / 2, bitmap.height - 4)
                    assertTrue(Color.luminance(bottomBar) < 0.2f)
                }
            }
        } finally {
            // The mode is reset even when the assertion fails, so DARK does not carry over into
            // later tests that use the same settings.
            settings.setThemeMode("SYSTEM")
        }
    }

    /** The bottom bar's item: the node with that label and the Tab role. */
    private fun tab(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /**
     * The returned bitmap is what the dark-mode test samples.
     */
    private fun writeScreenshot(activity: MainActivity, name: String) = activity.window.decorView.writePng(name)
}
