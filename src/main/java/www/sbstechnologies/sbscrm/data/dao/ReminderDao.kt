/*
 * Room access to reminders; every read skips completed reminders and lists the earliest due first,
 * and the WithLead reads load each reminder's lead in one transaction. Completing a reminder sets
 * a flag rather than deleting the row.
 */
package www.sbstechnologies.sbscrm.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import www.sbstechnologies.sbscrm.data.entity.ReminderEntity
import www.sbstechnologies.sbscrm.data.entity.ReminderWithLead

@Dao
interface ReminderDao {
    @Query("SELECT * FROM reminders WHERE leadId = :leadId AND isCompleted = 0 ORDER BY dueDate ASC")
    fun getRemindersForLead(leadId: Long): Flow<List<ReminderEntity>>

    @Query("SELECT COUNT(*) FROM reminders WHERE isCompleted = 0")
    fun getPendingReminderCount(): Flow<Int>

    @Query("SELECT * FROM reminders WHERE isCompleted = 0 ORDER BY dueDate ASC")
    fun getPendingReminders(): Flow<List<ReminderEntity>>

    /**
     * The cutoff is fixed at the now passed in, and later re-emissions caused by table changes
     * still use that same value.
     */
    @Transaction
    @Query("SELECT * FROM reminders WHERE isCompleted = 0 AND dueDate <= :now ORDER BY dueDate ASC")
    fun getOverdueRemindersWithLead(now: Long): Flow<List<ReminderWithLead>>

    /**
     * BETWEEN includes both start and end.
     */
    @Transaction
    @Query("SELECT * FROM reminders WHERE isCompleted = 0 AND dueDate BETWEEN :start AND :end ORDER BY dueDate ASC")
    fun getRemindersWithLeadBetween(start: Long, end: Long): Flow<List<ReminderWithLead>>

    /**
     * REPLACE overwrites a reminder with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReminder(reminder: ReminderEntity): Long

    @Update
    suspend fun updateReminder(reminder: ReminderEntity)

    @Query("UPDATE reminders SET isCompleted = 1 WHERE id = :reminderId")
    suspend fun markCompleted(reminderId: Long)

    @Delete
    suspend fun deleteReminder(reminder: ReminderEntity)
}
