/*
 * Runs CallOverlayService under Robolectric and works its Compose window through the semantics
 * tree, without a Compose test rule. overlay sets the phone's call state, asks
 * CallOverlayService.start to start the service, builds the service from the queued intent and
 * waits for its ComposeView to reach the window manager. waitFor repeats idle, which applies
 * snapshot writes, runs the main looper and lays out each overlay, then checks its condition until
 * it holds or time runs out. click and type find a node by its text and the action it offers and
 * call that action; png writes a screenshot under target. setUp installs a window recomposer
 * factory, and tearDown puts back the one it replaced.
 */
package www.sbstechnologies.sbscrm

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.Choreographer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import www.sbstechnologies.sbscrm.data.entity.CallLogEntity
import www.sbstechnologies.sbscrm.data.repository.AgendaRepository
import www.sbstechnologies.sbscrm.data.repository.CallLogRepository
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.util.DataStoreManager
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS

/** The call overlay, started through CallOverlayService as the call moves RINGING → OFFHOOK → ENDED. */
@OptIn(InternalComposeUiApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class OverlayJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val leads = LeadRepository.getInstance(app)

    /**
     * This holds the factory replaced in setUp so tearDown can restore it.
     */
    private var recomposerFactory: WindowRecomposerFactory? = null

    @Before
    fun setUp() {
        // Without this permission the service shows nothing, as the last test checks.
        ShadowSettings.setCanDrawOverlays(true)
        // Robolectric clears the main looper and Choreographer after each test, while Compose keeps
        // its first main-thread UI dispatcher: window recomposers here get a fresh one, as in a new
        // process.
        val dispatcher = AndroidUiDispatcher::class.java.getDeclaredConstructor(Choreographer::class.java, Handler::class.java)
            .apply { isAccessible = true }.newInstance(Choreographer.getInstance(), Handler.createAsync(Looper.getMainLooper()))
        // getAndSetFactory returns the factory in place before, which is kept for tearDown.
        recomposerFactory = WindowRecomposerPolicy.getAndSetFactory { root ->
            root.createLifecycleAwareWindowRecomposer(dispatcher + dispatcher.frameClock)
        }
    }

    @After
    fun tearDown() {
        recomposerFactory?.let { WindowRecomposerPolicy.setFactory(it) }
    }

    @Test
    fun ringingCardShowsStoredLead() {
        runBlocking {
            // The card must show the stored name and number, and category and status joined as
            // "CLIENT • VIP".
            val id = leads.insertOrUpdateLead("5550101", "Ada Lovelace")
            leads.updateLeadCategory(id, "CLIENT")
            leads.updateLeadStatus(id, "VIP")
        }
        val view = overlay("5550101", "RINGING").view()!!
        waitFor("card") { view.has("Ada Lovelace") && view.has("5550101") && view.has("CLIENT • VIP") }
        view.png("ringing")
    }

    @Test
    fun offhookBubbleExpandsAndSelectorSavesLead() {
        // This number has no lead, so the panel badge reads "UNCATEGORIZED • New".
        val view = overlay("5550202", "OFFHOOK").view()!!
        // In OFFHOOK the overlay first shows only a bubble labelled "U"; the session note field
        // appears only after it is tapped.
        waitFor("bubble") { view.has("U") && !view.has("Session note") }
        view.png("offhook-bubble")
        view.click("U")
        waitFor("panel") { view.has("Session note") && view.has("UNCATEGORIZED • New") }
        // The badge opens the selector: first a category, then a status. The choice is saved on
        // the lead and shown on the badge.
        view.click("UNCATEGORIZED • New")
        view.click("LEAD")
        view.click("Hot")
        waitFor("lead saved") { lead("5550202")?.let { it.category == "LEAD" && it.status == "Hot" } == true }
        waitFor("badge") { view.has("LEAD • Hot") }
        view.png("offhook-panel")
    }

    @Test
    fun sessionNoteIsRestoredOnTheNextOverlayForTheNumber() {
        val first = overlay("5550303", "OFFHOOK")
        // The note is typed into the field whose label is "Session note".
        expand(first.view()!!).type("Session note", "Wants a demo")
        val notes = DataStoreManager.getInstance(app)
        // The panel saves the note after 5 s without edits.
        waitFor("note stored", 15_000) { runBlocking { notes.getSessionNote("5550303") } == "Wants a demo" }
        // The first service is destroyed before a new one opens for the same number, so the
        // restored note can only come from storage.
        first.destroy()
        val view = expand(overlay("5550303", "OFFHOOK").view()!!)
        waitFor("note restored") { view.has("Wants a demo") }
    }

    @Test
    fun endedCardSavesNoteAndStatusAddsTaskAndReminder() {
        val number = "5550404"
        val calls = CallLogRepository.getInstance(app)
        // An earlier log for the number is stored first, and the final check reads the call note
        // from it.
        runBlocking { calls.insertLog(CallLogEntity(phoneNumber = number, phoneNumberNormalized = number, callType = "INCOMING", timestamp = System.currentTimeMillis())) }
        val service = overlay(number, "RINGING")
        // The call ends: the phone goes idle and the receiver asks for the summary.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_IDLE)
        CallOverlayService.showSummary(app, number)
        // The queued summary intent is delivered straight to the running service (start id 2), so
        // the same window turns into the summary card rather than a second service being built.
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        val view = service.view()!!
        waitFor("card") { view.has("Call note") && view.has("UNCATEGORIZED • New") }
        waitFor("lead") { lead(number) != null }
        val leadId = lead(number)!!.id
        // The lead's own notes must keep this note next to the one written for the call.
        runBlocking { leads.addNote(leadId, "Met at the fair") } // an earlier note, kept beside the call's
        val agenda = AgendaRepository.getInstance(app)

        // Tapping the "Call back" chip adds a task with that title to the lead.
        view.click("Call back")
        waitFor("task") { runBlocking { agenda.getTasksForLead(leadId).first() }.any { it.title == "Call back" } }
        view.type("Reminder", "Send the contract")
        view.click("Add reminder")
        waitFor("reminder") { view.has("Send the contract") && view.has("Delete reminder") }
        val reminder = runBlocking { agenda.getRemindersForLead(leadId).first() }.single()
        assertEquals("Send the contract", reminder.message)
        // The reminder's alarm is looked up through the service's AlarmManager and must fire at
        // the stored trigger time.
        val alarms = shadowOf(service.get().getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertTrue(alarms.any { it.triggerAtMs == reminder.triggerAt })
        view.type("Call note", "Asked for pricing")
        view.click("UNCATEGORIZED • New")
        view.click("LEAD")
        view.click("Contacted")
        waitFor("badge") { view.has("LEAD • Contacted") }
        view.png("ended")
        view.click("Call back") // the task row comes before the chip of the same name
        // The task stays stored and is marked completed.
        waitFor("task done") { runBlocking { agenda.getTasksForLead(leadId).first() }.single().completed }
        // Deleting the reminder removes it from storage.
        view.click("Delete reminder")
        waitFor("reminder done") { runBlocking { agenda.getRemindersForLead(leadId).first() }.isEmpty() }

        view.click("Save")
        // After Save the window is gone and the service has stopped itself.
        waitFor("closed") { service.view() == null }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals("Contacted", lead(number)!!.status)
        assertTrue(runBlocking { leads.getNotesForLead(leadId).first() }.any { it.content == "Asked for pricing" })
        // The lead's notes end with the earlier note and then the call note, one per line.
        assertTrue(lead(number)!!.notes!!.endsWith("\nMet at the fair\nAsked for pricing"))
        // The call note is also stored on the number's call log.
        assertEquals("Asked for pricing", runBlocking { calls.searchCallLogs(number) }.first().callLog.note)
    }

    @Test
    fun withoutOverlayPermissionNothingIsShown() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without the permission, start asks for no service at all.
        CallOverlayService.start(app, "5550505", "RINGING")
        assertNull(shadowOf(app).nextStartedService)
        // Even a service started by the system draws nothing without the permission.
        val intent = Intent(app, CallOverlayService::class.java).putExtra("phone", "5550505").putExtra("state", "RINGING")
        val service = Robolectric.buildService(CallOverlayService::class.java, intent).create().startCommand(0, 1)
        // A full second of idling gives the service time to add a window before the check.
        idle(1000)
        assertNull(service.view())
    }

    // Starts the service the way CallOverlayService.start asks Android to, while the phone is in
    // that state (the service reads it when it registers its call-state listener), and waits for
    // its window.
    private fun overlay(number: String, state: String): ServiceController<CallOverlayService> {
        // Any state other than RINGING is treated as OFFHOOK.
        val phoneState = if (state == "RINGING") TelephonyManager.CALL_STATE_RINGING else TelephonyManager.CALL_STATE_OFFHOOK
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(phoneState)
        CallOverlayService.start(app, number, state)
        // The service is built from the intent that start queued and gets start id 1.
        val service = Robolectric.buildService(CallOverlayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor("window") { service.view() != null }
        return service
    }

    /**
     * Only ComposeViews added through that context's window manager count as overlay windows.
     */
    private fun overlays(context: Context) =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views.filterIsInstance<ComposeView>()

    /**
     * The most recent window stands for the service; null once none is left, which is how closing
     * is detected.
     */
    private fun ServiceController<CallOverlayService>.view(): ComposeView? = overlays(get()).lastOrNull()

    private fun lead(number: String) = runBlocking { leads.getLeadByPhoneNormalized(number).first() }

    private fun expand(view: ComposeView): ComposeView {
        view.click("U")
        waitFor("panel") { view.has("Session note") }
        return view
    }

    // Like the Compose test rule, hands state written outside composition to the recomposer first.
    // Robolectric draws no frames, so (as the test rule does too) layout is run here.
    private fun idle(ms: Long) {
        // Pushes state written from test code, such as a SetText action, to the recomposer before
        // the looper runs.
        Snapshot.sendApplyNotifications()
        // Advances the looper clock by ms and runs the tasks that come due, so delayed work such
        // as the note save moves forward with each call.
        ShadowLooper.idleMainLooper(ms, MILLISECONDS)
        // The ComposeView's first child is the view root that can be measured and laid out on
        // demand.
        overlays(app).forEach { (it.getChildAt(0) as ViewRootForTest).measureAndLayoutForTest() }
    }

    private fun waitFor(what: String, timeoutMs: Long = 5_000, condition: () -> Boolean) {
        // The limit is in wall-clock time, while each round moves the looper clock forward by 50
        // ms.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(50)
            if (condition()) return
            Thread.sleep(10)
        }
        // On failure the message lists the texts of the last view checked with has, which shows
        // what was on screen.
        fail("timed out waiting for $what; shown: ${shown?.nodes()?.map { it.texts() }}")
    }

    private fun ComposeView.nodes(): List<SemanticsNode> {
        // The tree is walked depth-first, each node before its children, root included.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return all((getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode)
    }

    /**
     * A node matches by visible text, content description or field contents, so an icon's
     * description or text typed into a field also counts.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private var shown: ComposeView? = null
    /**
     * The view is recorded on each check so a timeout can report it.
     */
    private fun ComposeView.has(text: String) = nodes().any { text in it.texts() }.also { shown = this }

    // Waits for the node showing text that offers the action (lazy lists lay their rows out a frame later).
    private fun <T> ComposeView.node(text: String, action: SemanticsPropertyKey<T>): T {
        // The first match in tree order wins, which the test relies on where a task row and a chip
        // share the text "Call back".
        waitFor(text) { nodes().any { action in it.config && text in it.texts() } }
        return nodes().first { action in it.config && text in it.texts() }.config[action]
    }

    private fun ComposeView.click(text: String) {
        node(text, SemanticsActions.OnClick).action!!()
        // 500 ms of idling lets the click's effects settle before the next step.
        idle(500)
    }

    private fun ComposeView.type(label: String, value: String) {
        // SetText replaces the whole content of the field.
        node(label, SemanticsActions.SetText).action!!(AnnotatedString(value))
        idle(100)
    }

    private fun ComposeView.png(name: String) {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The view is drawn over dark grey, so its transparent parts stay visible in the PNG.
        Canvas(bitmap).apply { drawColor(Color.DKGRAY) }.also { draw(it) }
        // The file goes to target/overlay-<name>.png, and the directory is created if missing.
        File("target").mkdirs()
        File("target/overlay-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
