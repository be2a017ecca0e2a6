/*
 * Tests Settings › Categories & Statuses: opening and leaving it, adding a category and a status
 * through the dialog, deleting them, and screenshots in both themes. Each test begins with
 * openCategories, which selects the Settings tab, opens the row and checks that every predefined
 * category of CategoryConstants shows exactly once. Results are checked against CategoryRepository
 * through stored, which reads all categories with their statuses again on every access. Delete
 * buttons are found as clickable nodes without text (noText) next to the item they remove.
 */
package www.sbstechnologies.sbscrm.ui.settings

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import www.sbstechnologies.sbscrm.MainActivity
import www.sbstechnologies.sbscrm.data.model.CategoryConstants
import www.sbstechnologies.sbscrm.data.repository.CategoryRepository
import www.sbstechnologies.sbscrm.data.repository.SettingsRepository
import www.sbstechnologies.sbscrm.writePng

/** Settings › Categories & Statuses of MainActivity. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h891dp-xhdpi") // wider screens hang a dialog's text field (robolectric#8460)
class SettingsCategoriesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Not padded, so its length varies between runs.
     */
    private val tag = (System.nanoTime() % 100000).toString()
    private val stored get() = runBlocking { CategoryRepository.getInstance(rule.activity).getAllCategoriesWithStatuses().first() }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun waitFor(text: String, n: Int = 1) = rule.waitUntil(15000) { count(text) == n }

    private fun openCategories() {
        rule.onNode(hasText("Settings") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).performClick()
        // Scrolled into view first, because the row may lie below the visible part of the screen.
        rule.onNode(hasText("Categories & Statuses") and hasClickAction()).performScrollTo().performClick()
        waitFor(CategoryConstants.CAT_LEAD)
        CategoryConstants.predefinedCategories.forEach { assertEquals(it, 1, count(it)) }
    }

    private fun shot(name: String) {
        rule.waitForIdle()
        rule.activity.window.decorView.writePng("settings-$name.png")
    }

    /** Types [name] into the open dialog and adds it. */
    private fun addNamed(name: String) {
        // Assumes the dialog's field is the only text field on screen.
        rule.onNode(hasSetTextAction()).performTextInput(name)
        rule.onNodeWithText("Add").performClick()
        // Waits until the new name shows exactly once, which also means the dialog has closed
        // without leaving the typed text on screen.
        waitFor(name)
    }

    /**
     * Nodes without a Text property, such as icon-only buttons. Together with hasClickAction this
     * picks delete icons.
     */
    private val noText = SemanticsMatcher("has no text") { SemanticsProperties.Text !in it.config }

    @Test
    fun categoriesListAddAndDeleteThenBack() {
        openCategories()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Theme").assertExists()
        openCategories()

        rule.onNodeWithContentDescription("Add Category").performClick()
        addNamed("Agents $tag")
        rule.onNodeWithText("Agents $tag").performClick() // expands the card
        rule.onNodeWithText("Add Status").performClick()
        addNamed("Warm $tag")
        // single fails if the category was stored twice or not at all.
        val added = stored.single { it.category.name == "Agents $tag" }
        assertEquals(listOf("Warm $tag"), added.statuses.map { it.name })
        // A new category's colour is expected to be the one getCategoryColorHex derives from its
        // name.
        assertEquals(CategoryConstants.getCategoryColorHex("Agents $tag"), added.category.colorHex)

        val settings = SettingsRepository.getInstance(rule.activity)
        // The theme is changed through the repository while the screen is open, and each
        // screenshot is taken after idling.
        settings.setThemeMode("DARK"); shot("categories-dark")
        settings.setThemeMode("LIGHT"); shot("categories-light")

        // The delete icon beside the status: a clickable, text-less sibling of the status name.
        rule.onNode(hasClickAction() and noText and hasAnySibling(hasText("Warm $tag"))).performClick()
        waitFor("Warm $tag", 0)
        // The category stays, now with no statuses.
        assertEquals(emptyList<Any>(), stored.single { it.category.name == "Agents $tag" }.statuses)

        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Theme").assertExists()
    }

    @Test
    fun onlyAddedCategoriesCanBeDeleted() {
        openCategories()
        // The predefined LEAD card must offer no delete icon.
        rule.onNode(hasClickAction() and noText and hasParent(hasText(CategoryConstants.CAT_LEAD))).assertDoesNotExist()
        rule.onNodeWithContentDescription("Add Category").performClick()
        addNamed("Brokers $tag")
        rule.onNode(hasClickAction() and noText and hasParent(hasText("Brokers $tag"))).performClick()
        waitFor("Brokers $tag", 0)
        // Deleting removes the stored row too, not only the card.
        assertEquals(null, stored.firstOrNull { it.category.name == "Brokers $tag" })
    }
}
