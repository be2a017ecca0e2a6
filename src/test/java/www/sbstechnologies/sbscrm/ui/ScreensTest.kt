/*
 * Drives the Dashboard, Leads and Tasks tabs of MainActivity under Robolectric with native
 * graphics, over rows stored straight through the lead, agenda and call-log repositories. Each
 * test calls seed, opens a tab by its selectable label and scrolls lazily built lists with
 * scrollTo. It then checks the screen against figures worked out from the same repositories and
 * saves a PNG of the window with shot. The per-instance tag is appended to every seeded name,
 * number, title and message, so assertions can pick out this run's rows among rows other tests may
 * have stored.
 */
package www.sbstechnologies.sbscrm.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import www.sbstechnologies.sbscrm.MainActivity
import www.sbstechnologies.sbscrm.data.entity.CallLogEntity
import www.sbstechnologies.sbscrm.data.entity.LeadEntity
import www.sbstechnologies.sbscrm.data.entity.ReminderEntity
import www.sbstechnologies.sbscrm.data.entity.TaskEntity
import www.sbstechnologies.sbscrm.data.repository.AgendaRepository
import www.sbstechnologies.sbscrm.data.repository.CallLogRepository
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.writePng

/** Dashboard, Leads and Tasks tabs of MainActivity over rows stored first. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ScreensTest {
    /**
     * Launches MainActivity before each test; rule.activity is the context every repository below
     * is fetched with.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * At most five digits taken from the clock, for example 123456789 gives "56789". It is not
     * padded, so 42 gives the two-character tag "42".
     */
    private val tag = (System.nanoTime() % 100000).toString()
    /**
     * Declared as getters because rule.activity only exists once the rule has started the
     * activity, which is after field initialisation.
     */
    private val leads get() = LeadRepository.getInstance(rule.activity)
    private val agenda get() = AgendaRepository.getInstance(rule.activity)
    private val calls get() = CallLogRepository.getInstance(rule.activity)
    /**
     * Ten o'clock tomorrow, keeping the current minutes and seconds. The reminder therefore sits
     * on the day after today, which the Tasks test reaches with "Next day".
     */
    private val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 10) }.timeInMillis
    /**
     * Filled in by seed from insertReminder. The Tasks test uses it to check that the reminder is
     * no longer pending after Done.
     */
    private var reminderId = 0L

    /** Ana (LEAD, Hot, new now) with a done task and a reminder tomorrow; Bruno (CLIENT, VIP, new at the start of the week) with an open task. */
    private fun seed(startOfWeek: Long = System.currentTimeMillis()) = runBlocking {
        // insertLead returns the new row id, which the tasks and the reminder below use as leadId.
        // Ana gets no startTime here, so her time is whatever LeadEntity defaults to.
        val ana = leads.insertLead(LeadEntity(phoneNumber = "+1 555 01$tag", phoneNumberNormalized = "+155501$tag", contactName = "Ana $tag", category = "LEAD", status = "Hot"))
        val bruno = leads.insertLead(LeadEntity(phoneNumber = "+1 555 02$tag", phoneNumberNormalized = "+155502$tag", contactName = "Bruno $tag", category = "CLIENT", status = "VIP", startTime = startOfWeek))
        agenda.insertTask(TaskEntity(leadId = ana, title = "Send quote $tag", completed = true))
        agenda.insertTask(TaskEntity(leadId = bruno, title = "Call back $tag"))
        reminderId = agenda.insertReminder(ReminderEntity(leadId = ana, triggerAt = tomorrow, message = "Demo $tag"))
    }

    /**
     * Requires the Selected property, which only selectable items define, so a tab label is not
     * confused with the same text elsewhere on screen.
     */
    private fun open(tab: String) = rule.onNode(hasText(tab) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).performClick()
    /**
     * Retries for up to 15 s, because performScrollToNode throws until the scrollable list and the
     * target row both exist. onNode also fails when more than one scrollable node is shown.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = rule.waitUntil(15000) {
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
    }
    private fun scrollTo(text: String) = scrollTo(hasText(text))
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Finds the label node that is not a tab (for example "Calls"), moves to its parent and checks
     * that one of the parent's direct children reads value. For example, "Tasks Done" with "1/2"
     * passes when the card's children read "Tasks Done" and "1/2".
     */
    private fun metric(label: String, value: String) =
        hasAnyChild(hasText(value)).matches(rule.onNode(hasText(label) and !SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).onParent().fetchSemanticsNode())

    /**
     * Waiting for idle first lets pending recompositions reach the bitmap.
     */
    private fun shot(name: String) {
        rule.waitForIdle()
        rule.activity.window.decorView.writePng("screens-$name.png")
    }

    @Test
    fun dashboardShowsStoredRowsAndSwitchesToWeek() {
        // Midnight at the start of today. It is the lower bound for "new today" leads and for
        // today's calls.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // A copy moved to firstDayOfWeek in the same week, still at midnight. For example, on a
        // Wednesday with Sunday as first day it is the Sunday before.
        val week = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_WEEK, firstDayOfWeek) }.timeInMillis
        seed(startOfWeek = week)
        // Snapshots taken after seeding, over the whole table and not only this run's rows,
        // because the dashboard counts every stored row.
        val all = runBlocking { leads.getAllLeads().first() }
        val tasks = runBlocking { agenda.getAllTasksWithLead().first() }
        val now = System.currentTimeMillis() // more calls today than the 100 newest stored ones
        // Timestamps run from now down to now-100. The numbers end in the loop index, so every row
        // differs.
        runBlocking { repeat(101) { calls.insertLog(CallLogEntity(phoneNumber = "+1 556 $tag$it", phoneNumberNormalized = "+1556$tag$it", callType = "INCOMING", timestamp = now - it)) } }
        // Reads every stored log in one unbounded page, so the expected figure does not depend on
        // the 100-row limit.
        val callsToday = runBlocking { calls.getPagedLogs(Int.MAX_VALUE, 0) }.count { it.callLog.timestamp in today.timeInMillis..now }

        open("Dashboard")
        rule.onNodeWithContentDescription("Refresh").performClick() // the view model read the tables before the rows were stored
        // The launch-time load can overlap the seeding, so wait until the refreshed figures show.
        rule.waitUntil(15000) {
            // Tasks Done is expected as completed/total over all stored tasks, for example "1/2"
            // when only the seeded pair exists.
            metric("Tasks Done", "${tasks.count { it.task.completed }}/${tasks.size}") &&
                metric("New Leads", "${all.count { it.startTime >= today.timeInMillis }}") && metric("Calls", "$callsToday")
        }
        rule.onNodeWithText("Leads by Category").onParent().assert(hasAnyChild(hasText("CLIENT")))
        scrollTo("Demo $tag")
        // The reminder row shows the lead's name and number joined by a space.
        rule.onNodeWithText("Ana $tag +1 555 01$tag").assertExists()
        scrollTo("New LEAD: Ana $tag")
        shot("dashboard")

        scrollTo("week")
        rule.onNodeWithText("week").performClick().assertIsSelected()
        // Lowers the bound from today's midnight to the week's first day at midnight.
        rule.waitUntil(15000) { metric("New Leads", "${all.count { it.startTime >= week }}") } // Bruno counts from the week's start
    }

    @Test
    fun leadsListEveryLeadWithNumberCategoryAndStatus() {
        seed()
        open("Leads")
        // Each lead row is expected to show "category • status" as a sibling of the name.
        for ((name, line) in listOf("Ana $tag" to "LEAD • Hot", "Bruno $tag" to "CLIENT • VIP")) {
            scrollTo(name)
            rule.onNodeWithText(name).onParent().assert(hasAnyChild(hasText(line)))
        }
        rule.onNodeWithText("+1 555 02$tag").assertExists()
        shot("leads")
    }

    @Test
    fun tasksToggleAndRemindersDoneAndByDay() {
        seed()
        open("Tasks")
        scrollTo("Send quote $tag")
        // The checkbox is found as a toggleable sibling of the task title. "Send quote" was seeded
        // as completed.
        rule.onNode(isToggleable() and hasParent(hasAnyChild(hasText("Send quote $tag")))).assertIsOn()
        scrollTo("Call back $tag")
        rule.onNodeWithText("Call back $tag").onParent().assert(hasAnyChild(hasText("Bruno $tag • +1 555 02$tag")))
        val box = rule.onNode(isToggleable() and hasParent(hasAnyChild(hasText("Call back $tag"))))
        box.assertIsOff().performClick()
        // The click must reach the database, so this waits until the stored task reads completed.
        rule.waitUntil(15000) { runBlocking { agenda.getAllTasksWithLead().first() }.single { it.task.title == "Call back $tag" }.task.completed }
        // Scrolls again because the list may have recomposed after the update, then waits for the
        // box to turn on.
        scrollTo("Call back $tag"); rule.waitUntil(15000) { runCatching { box.assertIsOn() }.isSuccess }

        scrollTo("Demo $tag")
        rule.onNodeWithText("Demo $tag").onParent().assert(hasAnyChild(hasText("Ana $tag • +1 555 01$tag")))
        scrollTo(hasContentDescription("Next day"))
        rule.onNodeWithContentDescription("Next day").performClick()
        // The reminder must now sit in a row with no "Done" child, unlike the pending row it was
        // first found in.
        scrollTo(hasText("Demo $tag") and hasParent(!hasAnyChild(hasText("Done")))) // listed under the picked day
        shot("tasks")
        // The Done button in the same row as the reminder message.
        val done = hasText("Done") and hasParent(hasAnyChild(hasText("Demo $tag")))
        scrollTo(done)
        rule.onNode(done).performClick()
        // Waits until no node shows the message, then checks the store as well.
        rule.waitUntil(15000) { count("Demo $tag") == 0 }
        assertFalse(runBlocking { agenda.getPendingReminders().first() }.any { it.id == reminderId })
    }
}
