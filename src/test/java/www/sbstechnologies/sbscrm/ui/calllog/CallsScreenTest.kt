/*
 * Tests the Calls tab of MainActivity against a fake system call log and against rows stored
 * through the call-log and lead repositories, and tests CallLogViewModel paging directly. setUp
 * grants READ_CALL_LOG, empties TestCallLogProvider.rows and registers the provider under
 * "call_log", so the systemCall entries are what the app reads as the system log. Tests open tabs,
 * type into the search field and use waitFor until a text shows the expected number of times, then
 * check results in the repositories. The paging test pumps the main looper itself through
 * idleUntil, because it uses the view model outside Compose.
 */
package www.sbstechnologies.sbscrm.ui.calllog

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog.Calls
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import www.sbstechnologies.sbscrm.MainActivity
import www.sbstechnologies.sbscrm.data.entity.CallLogEntity
import www.sbstechnologies.sbscrm.data.entity.LeadEntity
import www.sbstechnologies.sbscrm.data.repository.CallLogRepository
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.util.PhoneNumberUtils
import www.sbstechnologies.sbscrm.writePng

/** The system call log as the test fills it (authority "call_log"). */
class TestCallLogProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the uri, selection, args and sort order. It returns every row in insertion order
     * with columns in projection order, and a column missing from a row comes back null. A null
     * projection throws.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection!!).apply { rows.forEach { row -> addRow(projection.map { row[it] }) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /**
     * Shared by every provider instance and filled by the test, so setUp clears it before each
     * test.
     */
    companion object { val rows = mutableListOf<Map<String, Any?>>() }
}

/** The Calls tab of MainActivity over the system call log and stored rows. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class CallsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Padded to five digits so every number has the same length, for example 42 gives "00042" and
     * num("01") gives "+1 555 0100042".
     */
    private val tag = (System.nanoTime() % 100000).toString().padStart(5, '0')
    /**
     * One day (86,400,000 ms) ahead of the clock.
     */
    private val soon = System.currentTimeMillis() + 86_400_000L // newer than the rows of other tests
    private val calls get() = CallLogRepository.getInstance(rule.activity)
    private val leads get() = LeadRepository.getInstance(rule.activity)
    private fun num(n: String) = "+1 555 $n$tag"

    @Before
    fun setUp() {
        // Granted before any tab reads the system log.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_CALL_LOG)
        TestCallLogProvider.rows.clear()
        Robolectric.setupContentProvider(TestCallLogProvider::class.java, "call_log")
    }

    private fun systemCall(number: String, type: Int, date: Long, duration: Long, name: String) {
        // Column names come from CallLog.Calls, matching what the app's query projects. Type, date
        // and duration go in as numbers.
        TestCallLogProvider.rows += mapOf(Calls.NUMBER to number, Calls.TYPE to type, Calls.DATE to date, Calls.DURATION to duration, Calls.CACHED_NAME to name)
    }
    private fun storedCall(number: String, name: String, date: Long) = runBlocking {
        // The normalized number comes from PhoneNumberUtils.normalize, the same as for the leads
        // below, so lookups by normalized number line up.
        calls.insertLog(CallLogEntity(phoneNumber = number, phoneNumberNormalized = PhoneNumberUtils.normalize(number), contactName = name, callType = "INCOMING", timestamp = date, duration = 65))
    }
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * With n = 0 it waits for the text to disappear.
     */
    private fun waitFor(text: String, n: Int = 1) = rule.waitUntil(15000) { count(text) == n }
    private fun tab(text: String) = rule.onNode(hasText(text) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).performClick()

    private fun shot(name: String) {
        rule.waitForIdle()
        rule.activity.window.decorView.writePng("calls-$name.png")
    }

    /**
     * Ana is in both the system log and the store, and Duda is stored only. After the sync each
     * name shows once. The Missed chip leaves only Bia, searching "03"+tag leaves Caio, and
     * renaming Caio in a dialog updates the row and the stored lead.
     */
    @Test
    @Config(qualifiers = "w320dp-h891dp-xhdpi") // wider, a text field in a dialog never idles (robolectric#8460)
    fun historySyncsOnceFiltersSearchesAndRenames() {
        systemCall(num("01"), Calls.INCOMING_TYPE, soon, 65, "Ana $tag")
        systemCall(num("02"), Calls.MISSED_TYPE, soon - 1000, 0, "Bia $tag")
        systemCall(num("03"), Calls.OUTGOING_TYPE, soon - 2000, 30, "Caio $tag")
        storedCall(num("01"), "Ana $tag", soon) // Ana's call is already stored: the sync must not add it again
        storedCall(num("04"), "Duda $tag", soon - 3000) // known to the app only

        tab("Calls")
        waitFor("Caio $tag")
        val names = listOf("Ana", "Bia", "Caio", "Duda").map { "$it $tag" }
        shot("history")
        // The name doubles as the failure message, so a duplicated or missing row is named in the
        // report.
        names.forEach { assertEquals(it, 1, count(it)) }

        tab("Missed")
        waitFor("Ana $tag", 0)
        // Counts are in the order Ana, Bia, Caio, Duda.
        assertEquals(listOf(0, 1, 0, 0), names.map(::count))

        tab("All")
        waitFor("Ana $tag")
        // Searches by digits that only num("03") contains.
        rule.onNode(hasSetTextAction()).performTextInput("03$tag")
        waitFor("Ana $tag", 0)
        assertEquals(listOf(0, 0, 1, 0), names.map(::count))

        rule.onNodeWithContentDescription("Rename").performClick()
        // The dialog's field starts with the current name, which is how it is told apart from the
        // search field.
        rule.onNode(hasSetTextAction() and hasText("Caio $tag")).performTextReplacement("Carla $tag")
        rule.onNodeWithText("Save").performClick()
        waitFor("Carla $tag")
        // The rename must also reach the lead table for Caio's number.
        rule.waitUntil(15000) { runBlocking { leads.getLeadByPhoneNormalized(num("03")).first() }?.contactName == "Carla $tag" }
    }

    /**
     * Eva is a stored lead with no system call, and Fabio is a system call with no lead. Picking a
     * category and status on Fabio's row creates his lead. The Contacts tab keeps the search typed
     * on the history tab and shows each lead's call count.
     */
    @Test
    fun contactsSumCallsAndTheDialogCreatesTheMissingLead() {
        runBlocking {
            leads.insertLead(LeadEntity(phoneNumber = num("05"), phoneNumberNormalized = PhoneNumberUtils.normalize(num("05")), contactName = "Eva $tag", callCount = 3, category = "CLIENT", status = "VIP", lastCallTime = soon))
        }
        systemCall(num("06"), Calls.INCOMING_TYPE, soon, 10, "Fabio $tag") // no lead yet

        tab("Calls")
        waitFor("Fabio $tag")
        rule.onNode(hasSetTextAction()).performTextInput("06$tag")
        rule.waitUntil(15000) { count("UNCATEGORIZED • New") == 1 } // Fabio's row only
        // Tapping the category line opens the picker in which LEAD, then Hot, then Add are chosen.
        rule.onNodeWithText("UNCATEGORIZED • New").performClick()
        rule.onNodeWithText("LEAD").performClick()
        rule.onNodeWithText("Hot").performClick()
        rule.onNodeWithText("Add").performClick()
        // The lead now exists for Fabio's number with the picked values.
        rule.waitUntil(15000) { runBlocking { leads.getLeadByPhoneNormalized(num("06")).first() }?.let { it.category == "LEAD" && it.status == "Hot" } == true }
        // Another category tried and left: back on LEAD, Add takes LEAD's first status, not CLIENT's.
        rule.waitUntil(15000) { count("LEAD • Hot") == 1 }
        rule.onNodeWithText("LEAD • Hot").performClick()
        rule.onNodeWithText("CLIENT").performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("LEAD").performClick()
        rule.onNodeWithText("Add").performClick()
        rule.waitUntil(15000) { runBlocking { leads.getLeadByPhoneNormalized(num("06")).first() }?.status == "New" }

        tab("Contacts")
        waitFor("Fabio $tag") // the number typed on the history tab now searches the contacts
        // Eva is hidden because the search still holds "06"+tag.
        assertEquals(0, count("Eva $tag"))
        rule.onNode(hasSetTextAction()).performTextClearance()
        waitFor("Eva $tag")
        // The name and the call count from the lead ("Calls: 3") are part of one node's text.
        rule.onNode(hasText("Eva $tag") and hasText("Calls: 3", substring = true)).assertExists()
        rule.onNodeWithText("Fabio $tag").performClick() // expands to the status
        rule.onNodeWithText("Status: New").assertExists()
        shot("contacts")

        // The lowercase query still has to find "Eva".
        rule.onNode(hasSetTextAction()).performTextInput("eva $tag")
        waitFor("Fabio $tag", 0)
        assertEquals(1, count("Eva $tag"))

        rule.onNodeWithContentDescription("Criar Contato").performClick()
        // Robolectric records the started intent instead of launching it. Only its action is
        // checked.
        assertEquals(Intent.ACTION_INSERT, shadowOf(rule.activity).nextStartedActivity.action)
    }

    /**
     * Drives the view model's paging directly. A row stored between pages shifts the offsets, and
     * only logs not yet shown may be appended. A filter chosen while a page loads must not mix in
     * logs from before the change.
     */
    @Test
    fun nextPageAppendsOnlyLogsNotShown() {
        // Timestamps 1000 to 1059 ms, far older than other rows, so they fill the list's end, with
        // "Page 0" the oldest.
        runBlocking { repeat(60) { storedCall("+1 777 $tag$it", "Page $it $tag", 1_000L + it) } }
        tab("Calls") // the oldest log lies past the first page: reaching the list's end loads the next
        // Scrolling to the oldest log makes the screen load past its first page.
        rule.waitUntil(15000) { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Page 0 $tag")) }.isSuccess }

        // A separate view model that loads its own first page of 50 from the same repository.
        val vm = CallLogViewModel(rule.activity.application)
        idleUntil { vm.logs.value.size == 50 && !vm.isLoading.value }
        val firstPage = vm.logs.value.map { it.callLog.id }
        storedCall("+1 778 $tag", "Newest $tag", soon + 1) // shifts every offset by one: page 2 repeats the last shown log

        vm.loadNextPage()
        val firstFetchRunning = vm.isLoading.value // a fast fetch may finish before the call returns
        vm.loadNextPage() // skipped while the first fetch runs, else it loads the page after
        idleUntil { !vm.isLoading.value && vm.logs.value.size > 50 }
        // Pages are read after the newest row was stored, so offset 50 now starts with the log
        // that ended the first page.
        val secondPage = runBlocking { calls.getPagedLogs(50, 50) }.map { it.callLog.id }
        // If the first call was still fetching, the second was skipped and only page 2 is
        // expected. Otherwise the second call loaded page 3 at offset 100.
        val thirdPage = if (firstFetchRunning) emptyList() else runBlocking { calls.getPagedLogs(50, 100) }.map { it.callLog.id }
        // Expects the repeated log once. For example, with firstPage ids 1 to 50 and secondPage
        // starting at 50, the list is 1 to 50 followed by secondPage without its first id.
        assertEquals(firstPage + secondPage.drop(1) + thirdPage, vm.logs.value.map { it.callLog.id })
        assertEquals(firstPage.last(), secondPage.first())

        // A filter picked while a page still loads shows that filter's logs alone, paged from its start.
        runBlocking { repeat(55) { calls.insertLog(CallLogEntity(phoneNumber = "+1 779 $tag$it", phoneNumberNormalized = "+1779$tag$it", callType = "MISSED", timestamp = 2_000L + it)) } }
        val missed = CallLogViewModel(rule.activity.application)
        idleUntil { missed.logs.value.size == 50 && !missed.isLoading.value }
        // The next page of all logs is asked for, and the filter is switched before it returns.
        missed.loadNextPage()
        missed.setFilter("Missed")
        idleUntil { missed.logs.value.firstOrNull()?.callLog?.callType == "MISSED" && !missed.isLoading.value }
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle() // the page asked for before the filter comes back too
        // Loads the rest of the missed logs past their first page.
        missed.loadNextPage()
        idleUntil { !missed.isLoading.value }
        val allMissed = runBlocking { calls.getLogsByType("MISSED", 1000, 0) }.map { it.callLog.id }
        // Compared sorted, so order does not matter. Any log of another type or any duplicate
        // still makes the lists differ. allMissed is capped at 1000 rows.
        assertEquals(allMissed.sorted(), missed.logs.value.map { it.callLog.id }.sorted())
    }

    /**
     * Runs queued main-looper tasks every 10 ms until the condition holds. It throws
     * IllegalStateException("timed out") after 5 s.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
