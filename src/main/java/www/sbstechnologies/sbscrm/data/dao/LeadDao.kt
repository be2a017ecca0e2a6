/*
 * Room access to the leads table: inserts, field-level updates, Flow queries that re-emit on
 * change, and phone lookups that strip spaces, dashes and parentheses from the stored number
 * before comparing. Callers must pass an already normalized number to those lookups, since only
 * the stored side is cleaned. finalizeLead combines the status change, call counting and note
 * append in a single UPDATE.
 */
package www.sbstechnologies.sbscrm.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import www.sbstechnologies.sbscrm.data.entity.LeadEntity
import www.sbstechnologies.sbscrm.data.entity.LeadWithLabels

@Dao
interface LeadDao {

    /**
     * REPLACE removes a conflicting row before inserting, so a lead with an existing id is
     * replaced wholesale; insertIgnore instead keeps the existing row and returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLead(lead: LeadEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(lead: LeadEntity): Long

    @Update
    suspend fun updateLead(lead: LeadEntity)

    @Query("SELECT * FROM leads ORDER BY updatedAt DESC")
    fun getAllLeads(): Flow<List<LeadEntity>>

    // Direct phone match
    @Query("SELECT * FROM leads WHERE phoneNumber = :phoneNumber LIMIT 1")
    fun getLeadByPhone(phoneNumber: String): Flow<LeadEntity?>

    // Normalized match: phoneNumber without spaces, dashes and parentheses equals the normalized input
    @Query("SELECT * FROM leads WHERE REPLACE(REPLACE(REPLACE(REPLACE(phoneNumber, ' ', ''), '-', ''), '(', ''), ')', '') = :normalized LIMIT 1")
    fun getLeadByNormalizedPhone(normalized: String): Flow<LeadEntity?>

    // One-shot (non-Flow) version of getLeadByNormalizedPhone
    @Query("SELECT * FROM leads WHERE REPLACE(REPLACE(REPLACE(REPLACE(phoneNumber, ' ', ''), '-', ''), '(', ''), ')', '') = :normalized LIMIT 1")
    suspend fun getLeadByNormalizedPhoneSync(normalized: String): LeadEntity?

    @Query("SELECT * FROM leads WHERE id = :leadId")
    suspend fun getLeadById(leadId: Long): LeadEntity?

    @Transaction
    @Query("SELECT * FROM leads WHERE id = :leadId")
    fun getLeadWithLabels(leadId: Long): Flow<LeadWithLabels?>

    /**
     * Unlike the category queries, this has no ORDER BY, so row order is whatever SQLite returns.
     */
    @Query("SELECT * FROM leads WHERE leadStatus = :status")
    fun getLeadsByStatus(status: String): Flow<List<LeadEntity>>

    @Query("SELECT * FROM leads WHERE categoryName = :category ORDER BY updatedAt DESC")
    fun getLeadsByCategory(category: String): Flow<List<LeadEntity>>

    @Query("SELECT * FROM leads WHERE categoryName = :category AND leadStatus = :status ORDER BY updatedAt DESC")
    fun getLeadsByCategoryAndStatus(category: String, status: String): Flow<List<LeadEntity>>

    /**
     * A query containing "%" or "_" acts as a LIKE wildcard, and an empty query matches every lead
     * whose searched columns are not all null.
     */
    @Query("""
        SELECT * FROM leads 
        WHERE contactName LIKE '%' || :query || '%' 
        OR phoneNumber LIKE '%' || :query || '%'
        OR companyName LIKE '%' || :query || '%'
        OR additionalNotes LIKE '%' || :query || '%'
        ORDER BY updatedAt DESC
    """)
    fun searchLeads(query: String): Flow<List<LeadEntity>>

    @Query("UPDATE leads SET isIgnored = :isIgnored WHERE id = :leadId")
    suspend fun updateLeadIgnored(leadId: Long, isIgnored: Boolean)

    @Query("SELECT count(*) FROM leads")
    fun getLeadCount(): Flow<Int>

    @Query("UPDATE leads SET leadStatus = :status WHERE id = :leadId")
    suspend fun updateLeadStatus(leadId: Long, status: String)

    @Query("UPDATE leads SET categoryName = :category WHERE id = :leadId")
    suspend fun updateLeadCategory(leadId: Long, category: String)

    @Query("UPDATE leads SET contactName = :contactName WHERE id = :leadId")
    suspend fun updateContactName(leadId: Long, contactName: String?)

    @Query("UPDATE leads SET contactName = :name, companyName = :company, email = :email WHERE id = :leadId")
    suspend fun updateLeadContactInfo(leadId: Long, name: String?, company: String?, email: String?)

    // Missed calls
    @Query("SELECT * FROM leads WHERE isMissedCall = 1 ORDER BY lastCallTime DESC")
    fun getMissedCalls(): Flow<List<LeadEntity>>

    /**
     * COALESCE turns a null notes field into an empty string first, because NULL || text yields
     * NULL in SQL; no separator is added, so callers must include any newline.
     */
    @Query("UPDATE leads SET additionalNotes = COALESCE(additionalNotes, '') || :note WHERE id = :leadId")
    suspend fun appendNote(leadId: Long, note: String)

    /**
     * One time value sets both lastCallTime and updatedAt; for example, totalCalls 4 becomes 5.
     */
    @Query("UPDATE leads SET lastCallTime = :time, totalCalls = totalCalls + 1, updatedAt = :time WHERE id = :leadId")
    suspend fun incrementCallCount(leadId: Long, time: Long)

    /**
     * Both bounds are inclusive, so a lead created exactly at endOfDay is included.
     */
    @Query("SELECT * FROM leads WHERE createdAt >= :startOfDay AND createdAt <= :endOfDay ORDER BY createdAt DESC")
    fun getLeadsCreatedBetween(startOfDay: Long, endOfDay: Long): Flow<List<LeadEntity>>

    /**
     * Reads from the calls table, not leads, and counts only OUTGOING calls.
     */
    @Query("SELECT count(*) FROM calls WHERE startTime >= :startOfDay AND startTime <= :endOfDay AND callType = 'OUTGOING'")
    fun getCallsCountBetween(startOfDay: Long, endOfDay: Long): Flow<Int>

    // Marks the lead as in talk, counts the call and appends its duration to the notes
    @Query("""
        UPDATE leads SET
            leadStatus = 'IN_TALK',
            totalCalls = totalCalls + 1,
            lastCallTime = :endTime,
            additionalNotes = COALESCE(additionalNotes, '') || char(10) || '[Call Log (Floating Popup)] Duration: ' || :duration || ' sec.',
            updatedAt = :endTime
        WHERE REPLACE(REPLACE(REPLACE(REPLACE(phoneNumber, ' ', ''), '-', ''), '(', ''), ')', '') = :phoneNumber
    """)
    /**
     * Updates every lead whose cleaned number equals phoneNumber, so duplicate leads are all
     * changed; char(10) is a newline, so a duration of 45 appends a new line ending "Duration: 45
     * sec.".
     */
    suspend fun finalizeLead(phoneNumber: String, endTime: Long, duration: Int)

    @Query("DELETE FROM leads")
    suspend fun deleteAll()
}
