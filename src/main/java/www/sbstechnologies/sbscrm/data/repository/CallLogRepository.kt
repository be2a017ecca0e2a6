/*
 * Connects the system call log, the stored call log and the screens: the read methods forward
 * paging and filter arguments to CallLogDao, and syncSystemCallLogs imports system calls, asking
 * LeadDao for the lead with the same normalized number to link each one. The single instance is
 * built from the CRMDatabase DAOs and shared through a double-checked lock in the companion.
 */
package www.sbstechnologies.sbscrm.data.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import www.sbstechnologies.sbscrm.data.dao.CallLogDao
import www.sbstechnologies.sbscrm.data.dao.LeadDao
import www.sbstechnologies.sbscrm.data.db.CRMDatabase
import www.sbstechnologies.sbscrm.data.entity.CallLogEntity
import www.sbstechnologies.sbscrm.data.entity.CallLogWithLead
import www.sbstechnologies.sbscrm.util.PhoneNumberUtils

/**
 * Repository for the app's call log, shared as a singleton through [getInstance].
 */
class CallLogRepository(
    private val callLogDao: CallLogDao,
    private val leadDao: LeadDao
) {

    suspend fun insertLog(log: CallLogEntity): Long = callLogDao.insert(log)

    suspend fun getPagedLogs(limit: Int, offset: Int): List<CallLogWithLead> =
        callLogDao.getPagedCallLogs(limit, offset)

    suspend fun getLogsByType(type: String, limit: Int, offset: Int): List<CallLogWithLead> =
        callLogDao.getCallLogsByType(type, limit, offset)

    suspend fun getLogsByLeadStatus(status: String, limit: Int, offset: Int): List<CallLogWithLead> =
        callLogDao.getLogsByLeadStatus(status, limit, offset)

    suspend fun getIgnoredLogs(limit: Int, offset: Int): List<CallLogWithLead> =
        callLogDao.getIgnoredLogs(limit, offset)

    suspend fun searchCallLogs(query: String): List<CallLogWithLead> =
        callLogDao.searchCallLogs(query)

    /**
     * Puts the note on the latest log of this exact number; nothing changes when it has none.
     */
    suspend fun updateLatestCallNote(phoneNumber: String, note: String) {
        val latest = callLogDao.getLatestLogForNumber(phoneNumber) ?: return
        callLogDao.updateNote(latest.id, note)
    }

    /**
     * Copies the system call log in: each call not stored yet (same number and time) is inserted
     * as INCOMING, OUTGOING or MISSED (any call not answered), linked to the lead of its number
     * when there is one. Without the call-log permission nothing is read.
     */
    suspend fun syncSystemCallLogs(context: Context) = withContext(Dispatchers.IO) {
        // The permission is checked on each call; without it the function returns normally, so a
        // caller cannot tell a denied sync from one that found nothing new.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return@withContext
        }
        // This order fixes the cursor indexes used below: 0 number, 1 type, 2 date, 3 duration, 4
        // cached name.
        val projection = arrayOf(
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.CACHED_NAME
        )
        // query can return null, in which case nothing is read; use closes the cursor even when an
        // insert throws. Rows come newest first.
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI, projection, null, null, "${CallLog.Calls.DATE} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val number = cursor.getString(0)
                // Rows without a number are skipped and never stored.
                if (number.isNullOrBlank()) continue
                val timestamp = cursor.getLong(2)
                // Duplicates are detected by the raw number plus the call time in milliseconds, so
                // repeated syncs insert only calls not seen before.
                if (callLogDao.exists(number, timestamp)) continue
                // The system type code becomes one of the three strings compared elsewhere, e.g.
                // by CallHistoryRow when choosing its icon.
                val type = when (cursor.getInt(1)) {
                    CallLog.Calls.INCOMING_TYPE -> "INCOMING"
                    CallLog.Calls.OUTGOING_TYPE -> "OUTGOING"
                    else -> "MISSED"
                }
                // The normalized number is both the lead lookup key and a stored column, so the
                // lead match does not depend on how the system formatted the number.
                val normalized = PhoneNumberUtils.normalize(number)
                val lead = leadDao.getLeadByNormalizedPhoneSync(normalized)
                callLogDao.insert(
                    CallLogEntity(
                        leadId = lead?.id,
                        phoneNumber = number,
                        phoneNumberNormalized = normalized,
                        contactName = cursor.getString(4),
                        callType = type,
                        timestamp = timestamp,
                        duration = cursor.getLong(3)
                    )
                )
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: CallLogRepository? = null

        fun getInstance(context: Context): CallLogRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val db = CRMDatabase.getInstance(context)
                    CallLogRepository(db.callLogDao(), db.leadDao()).also { INSTANCE = it }
                }
            }
    }
}
