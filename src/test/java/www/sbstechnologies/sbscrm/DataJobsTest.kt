/*
 * Runs the app's background jobs against the shared app database: call screening through
 * CRMCallScreeningService, phone-state broadcasts through CallStateReceiver, the reminder alarm,
 * and session notes in DataStoreManager. Their writes land asynchronously, so results are read
 * through awaitData, which idles the main looper and polls until a value appears. Each test builds
 * its phone numbers from dataDigits, so rows left by other tests do not match. Overlay starts are
 * read by draining Robolectric's started-service queue.
 */
package www.sbstechnologies.sbscrm

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import android.telephony.TelephonyManager
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import www.sbstechnologies.sbscrm.data.db.CRMDatabase
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.util.DataStoreManager
import www.sbstechnologies.sbscrm.util.ReminderScheduler

/** Polls (idling the main looper) until [read] gives a value; fails after about 5 s. */
fun <T> awaitData(read: suspend () -> T?): T {
    // 500 rounds with a 10 ms sleep give the roughly 5 s limit; idling and the read add a little
    // to each round.
    repeat(500) {
        // Idling runs work posted to the main thread, so jobs that hand their result to it can
        // finish before the read.
        shadowOf(Looper.getMainLooper()).idle()
        // Null means "not yet". The first non-null value returns from awaitData itself, because
        // the lambda passed to repeat is inlined.
        runBlocking { read() }?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Seven digits that differ between calls, so tests share the database without clashing. */
fun dataDigits() = (System.nanoTime() % 10_000_000).toString().padStart(7, '0')

@RunWith(AndroidJUnit4::class)
class DataJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    // These getters call getInstance on every use instead of keeping one reference in the test.
    private val db get() = CRMDatabase.getInstance(app)
    private val leads get() = LeadRepository.getInstance(app)

    /** Binds the screening service and hands it a call the way telecom does. */
    private fun screen(number: String): CallScreeningService.ParcelableCallResponse {
        // This is filled by the adapter callback when the service answers.
        var response: CallScreeningService.ParcelableCallResponse? = null
        val service = Robolectric.buildService(CRMCallScreeningService::class.java).create().get()
        // Binding with SERVICE_INTERFACE returns the service's binder, the same entry point
        // telecom uses.
        val binder = service.onBind(Intent(CallScreeningService.SERVICE_INTERFACE))
        // The call carries only an id, a tel: handle and empty lists; the test gives nothing else.
        val call = ParcelableCall.ParcelableCallBuilder().setId("c1")
            .setHandle(Uri.fromParts("tel", number, null)).setCannedSmsResponses(emptyList())
            .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList()).createParcelableCall()
        // The adapter stub records the response the service sends back for the call.
        ICallScreeningService.Stub.asInterface(binder).screenCall(object : ICallScreeningAdapter.Stub() {
            override fun onScreeningResponse(id: String?, c: ComponentName?, r: CallScreeningService.ParcelableCallResponse?) {
                response = r
            }
        }, call)
        // This runs main-thread work the service posted, so the response is in place before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // If the service has not answered by now, the test fails here.
        return response!!
    }

    // Each nextStartedService call removes one queued start, so this returns the "state" extras in
    // start order and leaves the queue empty; a second call sees only later starts.
    private fun startedOverlayStates() =
        generateSequence { shadowOf(app).nextStartedService }.map { it.getStringExtra("state") }.toList()

    @Test
    fun newNumberBecomesLeadWithLinkedIncomingLogAndRingingOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        // The number is spelled with a space and a hyphen, and the lead is then found by that same
        // spelling through the normalized lookup.
        val number = "+1 555-" + dataDigits()
        assertFalse(screen(number).shouldDisallowCall())
        val log = awaitData { db.callLogDao().getLatestLogForNumber(number) }
        val lead = runBlocking { leads.getLeadByPhoneNormalized(number).first() }!!
        assertEquals("INCOMING", log.callType)
        assertEquals(lead.id, log.leadId)
        // ifEmpty turns "no start yet" into null so awaitData keeps waiting; the assertion then
        // needs exactly one start, in RINGING.
        assertEquals(listOf("RINGING"), awaitData { startedOverlayStates().ifEmpty { null } })
    }

    @Test
    fun ignoredLeadIsOnlyLoggedAsIgnored() {
        ShadowSettings.setCanDrawOverlays(true)
        val number = "+1555" + dataDigits()
        // The lead is created first, then marked ignored, before the call is screened.
        val leadId = runBlocking { leads.insertOrUpdateLead(number).also { leads.updateLeadIgnored(it, true) } }
        assertFalse(screen(number).shouldDisallowCall())
        // The ignored page is read with a large limit and filtered by number, because the shared
        // database holds other tests' ignored calls.
        val log = awaitData { db.callLogDao().getIgnoredLogs(1000, 0).firstOrNull { it.callLog.phoneNumber == number } }
        assertEquals(leadId, log.callLog.leadId)
        // The count stays at the 1 from insertOrUpdateLead: the ignored call does not add to it,
        // while an answered call does (see the count of 2 below).
        assertEquals(1, runBlocking { leads.getLeadById(leadId) }!!.callCount)
        assertTrue(startedOverlayStates().isEmpty())
    }

    // Delivers the broadcast straight to a new CallStateReceiver. Only the RINGING call passes a
    // number, so the tests below expect later states to be matched to the number given while
    // ringing.
    private fun phoneState(state: String, number: String? = null) = CallStateReceiver().onReceive(
        app,
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
    )

    @Test
    fun answeredCallFinalizesLeadAndLogsTypeAndDuration() {
        ShadowSettings.setCanDrawOverlays(true)
        val number = "+1555" + dataDigits()
        val leadId = runBlocking { leads.insertOrUpdateLead(number) }
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        // Waiting past one second between OFFHOOK and IDLE lets the logged duration reach at least
        // 1.
        Thread.sleep(1100)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        val log = awaitData { db.callLogDao().getLatestLogForNumber(number) }
        assertEquals("INCOMING", log.callType)
        assertTrue(log.duration >= 1)
        val lead = runBlocking { leads.getLeadById(leadId) }!!
        assertEquals("IN_TALK", lead.status)
        // This is 2: one from insertOrUpdateLead and one for this call.
        assertEquals(2, lead.callCount)
        // The order shows that the receiver path starts the overlay with INCOMING, not RINGING as
        // in the screening test.
        assertEquals(listOf("INCOMING", "OFFHOOK", "ENDED"), startedOverlayStates())
    }

    @Test
    fun ringingThenIdleIsLoggedMissed() {
        val number = "+1555" + dataDigits()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        // There is no OFFHOOK between RINGING and IDLE, so the call is logged as missed with zero
        // duration.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        val log = awaitData { db.callLogDao().getLatestLogForNumber(number) }
        assertEquals("MISSED", log.callType)
        assertEquals(0L, log.duration)
    }

    @Test
    fun reminderAlarmFiresNotificationWithMessage() {
        // One minute ahead keeps the alarm in the future, so it stays scheduled until it is fired
        // by hand.
        val triggerAt = System.currentTimeMillis() + 60_000
        // scheduleReminder does not put the lead id in the intent, so the 7L has no effect on this
        // check.
        ReminderScheduler.scheduleReminder(app, 4242L, 7L, "Send the quote", triggerAt)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(triggerAt, alarm.triggerAtMs)
        // Firing sends the PendingIntent's broadcast to ReminderReceiver, and idling then lets the
        // notification be posted.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getString(Notification.EXTRA_TEXT) == "Send the quote" })
    }

    @Test
    fun sessionNotesFollowTheNumberInAnySpelling() = runBlocking {
        val store = DataStoreManager.getInstance(app)
        val d = dataDigits()
        store.saveSessionNote("+1 555-$d", "Wants a quote")
        store.saveSessionLeadId("+1 555-$d", 77L)
        // The note is saved under one spelling and read back under two others; all of them reduce
        // to "+1555" followed by the digits.
        assertEquals("Wants a quote", store.getSessionNote("+1 (555) $d"))
        assertEquals("Wants a quote", store.getSessionNoteFlow("+1555$d").first())
        assertEquals(77L, store.getSessionLeadId("+1 (555) $d"))
        // Clearing removes only the note; the lead id for the number stays, as the last check in
        // this block shows.
        store.clearSessionNote("+1 (555) $d")
        assertNull(store.getSessionNote("+1 555-$d"))
        assertEquals(77L, store.getSessionLeadId("+1555$d"))

        // A session saved more than 24 h ago is dropped with its lead id; a fresh one stays.
        val old = dataDigits()
        store.saveSessionNote("+1 555-$old", "old")
        store.saveSessionLeadId("+1 555-$old", 5L)
        // This puts a new note on d after the clear, which gives it a current timestamp.
        store.saveSessionNote("+1 555-$d", "fresh")
        @Suppress("UNCHECKED_CAST")
        val dataStore = DataStoreManager::class.java.getDeclaredField("dataStore")
            .apply { isAccessible = true }.get(store) as DataStore<Preferences>
        // The key is built from the compact form of the number. "1000" milliseconds after the
        // epoch is far more than 24 h ago, so only this session is old.
        dataStore.edit { it[stringPreferencesKey("session_timestamp_+1555$old")] = "1000" }
        store.clearOldSessions()
        assertNull(store.getSessionNote("+1555$old"))
        assertNull(store.getSessionLeadId("+1555$old"))
        assertEquals("fresh", store.getSessionNote("+1555$d"))
    }
}
