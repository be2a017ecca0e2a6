/*
 * Checks the repository rules that decide what is stored: a number spelled in two ways gives one
 * lead, predefined categories are seeded once, the system call log is imported, paged and filtered
 * call-log queries pick the right rows, and CallLogViewModel searches. Tests that count rows use
 * memDb, a new in-memory Room database that is closed after each test. The other tests use the
 * app's shared repositories with dataDigits numbers. DataFakeCallLog is registered under
 * CallLog.AUTHORITY, so the import reads fixed rows set in the test.
 */
package www.sbstechnologies.sbscrm

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import www.sbstechnologies.sbscrm.data.db.CRMDatabase
import www.sbstechnologies.sbscrm.data.entity.CallLogEntity
import www.sbstechnologies.sbscrm.data.entity.LeadEntity
import www.sbstechnologies.sbscrm.data.model.CategoryConstants
import www.sbstechnologies.sbscrm.data.repository.CallLogRepository
import www.sbstechnologies.sbscrm.data.repository.CategoryRepository
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.ui.calllog.CallLogViewModel

/** Stands in for the system call log: answers queries from [rows], keyed by column name. */
class DataFakeCallLog : ContentProvider() {
    /**
     * Tests set the rows before registering the provider, and every query reads them.
     */
    companion object { var rows: List<Map<String, Any?>> = emptyList() }
    override fun onCreate() = true
    /**
     * Selection, arguments and sort order are ignored: every row is returned, in list order.
     * Columns are filled in projection order by name, and a column missing from a row gives null.
     * A projection is required.
     */
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row[it] }) } }
    /**
     * The fake does not write; inserts, deletes and updates do nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    // A private in-memory database where a rule needs exact row counts.
    private val memDb by lazy { Room.inMemoryDatabaseBuilder(app, CRMDatabase::class.java).build() }

    @After
    fun close() = memDb.close()

    @Test
    fun twoSpellingsOfOneNumberGiveOneLeadWithTwoCalls() = runBlocking {
        val repo = LeadRepository.getInstance(app)
        val d = dataDigits()
        val first = repo.insertOrUpdateLead("+1 555-$d")
        val second = repo.insertOrUpdateLead("+1 (555) $d")
        // Both spellings resolve to the same lead id. Each insertOrUpdateLead counts one call, so
        // the count is 2.
        assertEquals(first, second)
        assertEquals(2, repo.getLeadById(first)!!.callCount)
        // The lead is also found by the compact spelling of the number.
        assertEquals(first, repo.getLeadByPhoneNormalized("+1555$d").first()!!.id)
    }

    @Test
    fun predefinedCategoriesAreSeededOnce() = runBlocking {
        val repo = CategoryRepository(memDb.categoryDao())
        // The names are sorted because the seeded categories are compared in that order below.
        val names = CategoryConstants.predefinedCategories.sorted()
        // The test is done waiting only once every status from every category is present.
        val statusCount = names.sumOf { CategoryConstants.getStatusesForCategory(it).size }
        // Seeding runs in the background: wait for the first to finish, then give the second time to add.
        repo.initializeDefaultsIfNeeded()
        withTimeout(10_000) { repo.getAllCategoriesWithStatuses().first { it.sumOf { c -> c.statuses.size } == statusCount } }
        repo.initializeDefaultsIfNeeded()
        // Null means nothing came within 2 s with more categories than the predefined names, so
        // the second call added none.
        assertNull(withTimeoutOrNull(2_000) { repo.getAllCategoriesWithStatuses().first { it.size > names.size } })
        val seeded = repo.getAllCategoriesWithStatuses().first()
        assertEquals(names, seeded.map { it.category.name })
        seeded.forEach {
            assertTrue(it.category.isSystemDefault)
            assertEquals(CategoryConstants.getCategoryColorHex(it.category.name), it.category.colorHex)
            // Each status list must match the constant map in its order, not just as a set.
            assertEquals(CategoryConstants.categoryStatusMap[it.category.name], it.statuses.map { s -> s.name })
        }
    }

    @Test
    fun callLogSyncNeedsPermissionSkipsStoredCallsAndLinksLeads() = runBlocking {
        // A fixed epoch time in milliseconds; the rows sit 1 ms apart, so t + 2 is the newest.
        val t = 1_700_000_000_000L
        fun row(number: String, type: Int, at: Long, secs: Long) = mapOf(
            CallLog.Calls.NUMBER to number, CallLog.Calls.TYPE to type, CallLog.Calls.DATE to at,
            CallLog.Calls.DURATION to secs, CallLog.Calls.CACHED_NAME to null
        )
        DataFakeCallLog.rows = listOf(
            row("+1 555-0101", CallLog.Calls.INCOMING_TYPE, t, 30),
            row("+1 555-0102", CallLog.Calls.OUTGOING_TYPE, t + 1, 5),
            row("+1 555-0103", CallLog.Calls.MISSED_TYPE, t + 2, 0)
        )
        Robolectric.setupContentProvider(DataFakeCallLog::class.java, CallLog.AUTHORITY)
        val repo = CallLogRepository(memDb.callLogDao(), memDb.leadDao())
        repo.syncSystemCallLogs(app)
        // Without READ_CALL_LOG, the sync stores nothing.
        assertEquals(0, memDb.callLogDao().getCount())

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // This lead's normalized number matches the INCOMING row's number once that number is
        // normalized, so the sync should link the row to it.
        val leadId = memDb.leadDao().insertLead(LeadEntity(phoneNumber = "+1 (555) 0101", phoneNumberNormalized = "+15550101"))
        // This log has the same number and time as the MISSED row, so the sync must not add the
        // row a second time.
        repo.insertLog(CallLogEntity(phoneNumber = "+1 555-0103", phoneNumberNormalized = "+15550103", callType = "MISSED", timestamp = t + 2))
        repo.syncSystemCallLogs(app)
        // A second sync adds nothing: the page still holds exactly three logs.
        repo.syncSystemCallLogs(app)
        val logs = repo.getPagedLogs(10, 0).map { it.callLog }
        // The logs come newest first, by timestamp t + 2, t + 1, t.
        assertEquals(listOf("MISSED", "OUTGOING", "INCOMING"), logs.map { it.callType })
        assertEquals(listOf(null, null, leadId), logs.map { it.leadId })
        // The 30 from the DURATION column is stored as it is.
        assertEquals(30L, logs.last().duration)
    }

    @Test
    fun pagedAndFilteredQueriesPickTheirRows() = runBlocking {
        val dao = memDb.leadDao()
        // The Customer status on this lead is what getLogsByLeadStatus filters on.
        val customer = dao.insertLead(LeadEntity(phoneNumber = "+15550201", phoneNumberNormalized = "+15550201", status = "Customer"))
        val repo = CallLogRepository(memDb.callLogDao(), dao)
        // Log n gets number "+1555020n" and time 1000 + n, so a higher n is newer and comes first.
        fun log(n: Int, type: String, lead: Long? = null, ignored: Boolean = false) = CallLogEntity(
            leadId = lead, phoneNumber = "+1555020$n", phoneNumberNormalized = "+1555020$n",
            callType = type, timestamp = 1000L + n, isIgnored = ignored
        )
        listOf(
            log(1, "INCOMING", customer), log(2, "MISSED"), log(3, "OUTGOING", customer),
            log(4, "INCOMING", ignored = true), log(5, "MISSED")
        ).forEach { repo.insertLog(it) }
        // Each log is reduced to the last digit of its number, so "54" means logs 5 and 4 in that
        // order.
        fun List<www.sbstechnologies.sbscrm.data.entity.CallLogWithLead>.nums() = map { it.callLog.phoneNumber.last() }.joinToString("")
        // Pages of two, newest first: 5,4 then 3,2 then 1. Log 4 is ignored and still appears in
        // the plain pages.
        assertEquals("54", repo.getPagedLogs(2, 0).nums())
        assertEquals("32", repo.getPagedLogs(2, 2).nums())
        assertEquals("1", repo.getPagedLogs(2, 4).nums())
        // Only logs 2 and 5 are MISSED, and 5 is newer.
        assertEquals("52", repo.getLogsByType("MISSED", 50, 0).nums())
        assertEquals("4", repo.getIgnoredLogs(50, 0).nums())
        val byStatus = repo.getLogsByLeadStatus("Customer", 50, 0)
        // Logs 1 and 3 belong to the Customer lead, and each result carries that lead joined in.
        assertEquals("31", byStatus.nums())
        assertEquals(customer, byStatus.first().lead!!.id)
        // Only log 2's number contains "5550202".
        assertEquals("2", repo.searchCallLogs("5550202").nums())
    }

    @Test
    fun callLogSearchShowsOnlyMatchingLogs() {
        val d = dataDigits()
        val number = "+1 555-$d"
        runBlocking {
            CallLogRepository.getInstance(app).insertLog(
                CallLogEntity(phoneNumber = number, phoneNumberNormalized = "+1555$d", callType = "INCOMING",
                    timestamp = System.currentTimeMillis() + 86_400_000)
            )
        }
        val vm = CallLogViewModel(app)
        // The search runs only after the first load has produced rows.
        awaitData { vm.logs.value.ifEmpty { null } }
        vm.search(d)
        // This passes only once the list holds exactly this one log; otherwise awaitData times
        // out.
        awaitData { vm.logs.value.takeIf { logs -> logs.map { it.callLog.phoneNumber } == listOf(number) } }
    }
}
