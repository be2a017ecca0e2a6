/*
 * Wraps the lead, reminder, note and call log DAOs behind one shared instance and mostly passes
 * their Flows and suspend writes straight through. Leads are matched on a normalized phone number:
 * insertOrUpdateLead either bumps the call count of a match or inserts a new lead that keeps both
 * the raw and the normalized number. Some writes touch more than one store: addNote also appends
 * to the lead's own note text, and updateLeadContactInfo also renames the system contact.
 * getInstance builds the repository once, from CRMDatabase and the application context.
 */
package www.sbstechnologies.sbscrm.data.repository

import android.content.Context

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

import www.sbstechnologies.sbscrm.data.dao.CallLogDao
import www.sbstechnologies.sbscrm.data.dao.LeadDao
import www.sbstechnologies.sbscrm.data.dao.NoteDao
import www.sbstechnologies.sbscrm.data.dao.ReminderDao
import www.sbstechnologies.sbscrm.data.db.CRMDatabase
import www.sbstechnologies.sbscrm.data.entity.CallLogWithLead
import www.sbstechnologies.sbscrm.data.entity.LeadEntity
import www.sbstechnologies.sbscrm.data.entity.LeadWithLabels
import www.sbstechnologies.sbscrm.data.entity.NoteEntity
import www.sbstechnologies.sbscrm.data.entity.ReminderEntity
import www.sbstechnologies.sbscrm.data.entity.ReminderWithLead
import www.sbstechnologies.sbscrm.util.ContactUtils
import www.sbstechnologies.sbscrm.util.PhoneNumberUtils

/**
 * LeadRepository gives access to lead, reminder, note and call log data,
 * including fetching and saving contact names for leads.
 */
class LeadRepository(
    private val context: Context,
    private val leadDao: LeadDao,
    private val reminderDao: ReminderDao,
    private val noteDao: NoteDao,
    private val callLogDao: CallLogDao
) {

    /**
     * Returns the row id that the DAO reports for the inserted lead.
     */
    suspend fun insertLead(lead: LeadEntity): Long = leadDao.insertLead(lead)

    suspend fun updateLead(lead: LeadEntity) = leadDao.updateLead(lead)

    fun getAllLeads(): Flow<List<LeadEntity>> = leadDao.getAllLeads()

    fun getLeadsByStatus(status: String): Flow<List<LeadEntity>> = leadDao.getLeadsByStatus(status)

    fun getLeadsByCategoryAndStatus(category: String, status: String): Flow<List<LeadEntity>> =
        leadDao.getLeadsByCategoryAndStatus(category, status)

    fun getLeadsByCategory(category: String): Flow<List<LeadEntity>> =
        leadDao.getLeadsByCategory(category)

    fun getLeadCount(): Flow<Int> = leadDao.getLeadCount()

    fun getPendingReminderCount(): Flow<Int> = reminderDao.getPendingReminderCount()

    fun getLeadWithLabels(leadId: Long): Flow<LeadWithLabels?> =
        leadDao.getLeadWithLabels(leadId)

    fun getLeadByPhone(phoneNumber: String): Flow<LeadEntity?> =
        leadDao.getLeadByPhone(phoneNumber)

    /**
     * Reads the first emission of the raw-number lookup and does nothing when no lead is found, so
     * no row is changed for an unknown number.
     */
    suspend fun finalizeLead(phoneNumber: String, endTime: Long) {
        val lead = leadDao.getLeadByPhone(phoneNumber).firstOrNull()
        if (lead != null) {
            // Integer division truncates, for example startTime 1_000 and endTime 126_500 give 125
            // seconds, not 125.5.
            val durationSeconds = ((endTime - lead.startTime) / 1000).toInt()
            leadDao.finalizeLead(PhoneNumberUtils.normalize(phoneNumber), endTime, durationSeconds)
        }
    }

    suspend fun clearAllData() = leadDao.deleteAll()

    // --- Contact Mapping Logic ---

    suspend fun insertOrUpdateLead(phoneNumber: String, contactName: String? = null): Long {
        // Normalized once so the lookup and the stored value for a new lead use the same form.
        val normalized = PhoneNumberUtils.normalize(phoneNumber)
        
        // Exact match via normalized number
        val existingLead = leadDao.getLeadByNormalizedPhoneSync(normalized)
        
        // On a match, contactName is ignored and only the call count and timestamp change, so an
        // existing name is never overwritten here.
        if (existingLead != null) {
            // Update call count and last call timestamp
            leadDao.incrementCallCount(existingLead.id, System.currentTimeMillis())
            return existingLead.id
        } else {
            // The raw number is kept for display and the normalized one for matching. startTime
            // and createdAt come from separate clock reads, so they can differ by a few
            // milliseconds.
            val newLead = LeadEntity(
                phoneNumber = phoneNumber,
                phoneNumberNormalized = normalized,
                contactName = contactName,
                startTime = System.currentTimeMillis(),
                createdAt = System.currentTimeMillis()
            )
            // The new lead's id is returned, so callers get an id on both branches.
            return leadDao.insertLead(newLead)
        }
    }

    /**
     * Flow counterpart of the one-shot lookup in insertOrUpdateLead, normalized the same way so
     * both find the same lead.
     */
    fun getLeadByPhoneNormalized(phoneNumber: String): Flow<LeadEntity?> {
        val normalized = PhoneNumberUtils.normalize(phoneNumber)
        return leadDao.getLeadByNormalizedPhone(normalized)
    }

    suspend fun saveContactName(leadId: Long, contactName: String) {
        leadDao.updateContactName(leadId, contactName)
    }

    // ------------------------------

    suspend fun getLeadById(leadId: Long): LeadEntity? = leadDao.getLeadById(leadId)

    /**
     * Built from the labels query and emits null when no lead has that id.
     */
    fun getLeadByIdFlow(leadId: Long): Flow<LeadEntity?> = 
        leadDao.getLeadWithLabels(leadId).map { it?.lead }

    suspend fun updateLeadStatus(leadId: Long, status: String) = leadDao.updateLeadStatus(leadId, status)

    suspend fun updateLeadCategory(leadId: Long, category: String) = leadDao.updateLeadCategory(leadId, category)

    suspend fun insertReminder(reminder: ReminderEntity): Long = reminderDao.insertReminder(reminder)

    suspend fun updateLeadIgnored(leadId: Long, isIgnored: Boolean) = leadDao.updateLeadIgnored(leadId, isIgnored)

    /**
     * The database row is written first, then re-read to obtain the phone number needed for the
     * system contact update.
     */
    suspend fun updateLeadContactInfo(leadId: Long, name: String, company: String, email: String) {
        leadDao.updateLeadContactInfo(leadId, name, company, email)
        
        // Also try to update the system contact if the lead has a phone number
        val lead = leadDao.getLeadById(leadId)
        // The system contact is touched only when the lead exists and has a non-blank number;
        // company and email are not passed on.
        if (lead != null && lead.phoneNumber.isNotBlank()) {
            ContactUtils.updateSystemContactName(context, lead.phoneNumber, name)
        }
    }

    suspend fun addNote(leadId: Long, note: String): Long {
        val noteId = noteDao.insertNote(
            NoteEntity(leadId = leadId, content = note, createdAt = System.currentTimeMillis())
        )
        // The leading newline puts each appended note on its own line in the lead's text, while
        // the note table keeps a separate row whose id is returned.
        leadDao.appendNote(leadId, "\n$note")
        return noteId
    }

    /**
     * The current time is passed with the new content as the edit timestamp.
     */
    suspend fun updateNoteContent(noteId: Long, content: String) = noteDao.updateNoteContent(noteId, content, System.currentTimeMillis())

    fun getNotesForLead(leadId: Long): Flow<List<NoteEntity>> {
        return noteDao.getNotesForLead(leadId)
    }

    /**
     * Emits the most recent call log entries once, read from the call_log table.
     */
    fun getRecentCalls(limit: Int = 5): Flow<List<CallLogWithLead>> = flow {
        // Offset 0 selects the first page of limit rows; because the flow is cold, the query runs
        // again on every collection.
        val logs = callLogDao.getPagedCallLogs(limit, 0)
        emit(logs)
    }

    fun getMissedCalls(): Flow<List<LeadEntity>> = leadDao.getMissedCalls()

    fun getLeadsCreatedBetween(start: Long, end: Long): Flow<List<LeadEntity>> =
        leadDao.getLeadsCreatedBetween(start, end)

    fun searchLeads(query: String): Flow<List<LeadEntity>> =
        leadDao.searchLeads(query)

    fun getCallsCountBetween(start: Long, end: Long): Flow<Int> =
        leadDao.getCallsCountBetween(start, end)

    /**
     * now is fixed by the caller, so the returned Flow judges overdue against that moment rather
     * than a moving clock.
     */
    fun getOverdueRemindersWithLead(now: Long): Flow<List<ReminderWithLead>> =
        reminderDao.getOverdueRemindersWithLead(now)

    fun getRemindersWithLeadBetween(start: Long, end: Long): Flow<List<ReminderWithLead>> =
        reminderDao.getRemindersWithLeadBetween(start, end)

    companion object {
        // Volatile makes an instance published by one thread visible to the unsynchronized read in
        // getInstance.
        @Volatile
        private var INSTANCE: LeadRepository? = null

        fun getInstance(context: Context): LeadRepository {
            return INSTANCE ?: synchronized(this) {
                // Second check inside the lock returns early from getInstance if another thread
                // built the instance while this one waited.
                INSTANCE?.let { return it }
                val db = CRMDatabase.getInstance(context)
                // The application context is stored, so the long-lived singleton holds no
                // reference to the caller's own context.
                val instance = LeadRepository(
                    context.applicationContext,
                    db.leadDao(),
                    db.reminderDao(),
                    db.noteDao(),
                    db.callLogDao()
                )
                INSTANCE = instance
                instance
            }
        }
    }
}
