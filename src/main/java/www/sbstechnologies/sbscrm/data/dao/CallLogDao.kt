/*
 * Room queries over call_log: inserting logs, checking whether a call is already stored, fetching
 * the newest entry, and reading newest-first lists, paged or searched, that come back with their
 * related lead loaded in the same transaction.
 */
package www.sbstechnologies.sbscrm.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import www.sbstechnologies.sbscrm.data.entity.CallLogEntity
import www.sbstechnologies.sbscrm.data.entity.CallLogWithLead

@Dao
interface CallLogDao {

    /**
     * IGNORE skips a row that breaks a constraint and returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(log: CallLogEntity): Long

    @Query("SELECT * FROM call_log WHERE rawNumber = :number ORDER BY callTimestamp DESC LIMIT 1")
    suspend fun getLatestLogForNumber(number: String): CallLogEntity?

    @Query("SELECT * FROM call_log ORDER BY createdAt DESC LIMIT 1")
    suspend fun getLatestLog(): CallLogEntity?

    @Transaction
    @Query("SELECT * FROM call_log ORDER BY callTimestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun getPagedCallLogs(limit: Int, offset: Int): List<CallLogWithLead>

    /**
     * limit is the page size and offset the number of rows skipped, so the second page of 20 uses
     * limit 20 and offset 20.
     */
    @Transaction
    @Query("SELECT * FROM call_log WHERE callType = :type ORDER BY callTimestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun getCallLogsByType(type: String, limit: Int, offset: Int): List<CallLogWithLead>
    
    @Transaction
    @Query("SELECT * FROM call_log WHERE isIgnored = 1 ORDER BY callTimestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun getIgnoredLogs(limit: Int, offset: Int): List<CallLogWithLead>

    /**
     * The inner join drops logs without a matching lead, so only logs linked to a lead in that
     * status appear.
     */
    @Transaction
    @Query("SELECT call_log.* FROM call_log INNER JOIN leads ON call_log.leadId = leads.id WHERE leads.leadStatus = :status ORDER BY call_log.callTimestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun getLogsByLeadStatus(status: String, limit: Int, offset: Int): List<CallLogWithLead>

    /**
     * Not paged; an empty query matches every log with a non-null number.
     */
    @Transaction
    @Query("SELECT * FROM call_log WHERE rawNumber LIKE '%' || :query || '%' OR normalizedNumber LIKE '%' || :query || '%' ORDER BY callTimestamp DESC")
    suspend fun searchCallLogs(query: String): List<CallLogWithLead>

    @Query("SELECT EXISTS(SELECT 1 FROM call_log WHERE rawNumber = :number AND callTimestamp = :timestamp)")
    suspend fun exists(number: String, timestamp: Long): Boolean

    @Query("UPDATE call_log SET note = :note WHERE id = :id")
    suspend fun updateNote(id: Long, note: String)

    @Query("SELECT count(*) FROM call_log")
    suspend fun getCount(): Int
}
