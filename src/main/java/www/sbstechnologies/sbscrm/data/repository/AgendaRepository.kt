/*
 * Puts the task and reminder DAOs behind one object, so callers reach both through a single
 * repository. Every method passes its arguments straight to TaskDao or ReminderDao and returns
 * that result unchanged. Reads return the DAOs' Flows, and writes are suspend functions that must
 * run in a coroutine. getInstance builds the object once from CRMDatabase's DAOs and then returns
 * that cached object.
 */
package www.sbstechnologies.sbscrm.data.repository

import android.content.Context
import kotlinx.coroutines.flow.Flow
import www.sbstechnologies.sbscrm.data.dao.ReminderDao
import www.sbstechnologies.sbscrm.data.dao.TaskDao
import www.sbstechnologies.sbscrm.data.db.CRMDatabase
import www.sbstechnologies.sbscrm.data.entity.ReminderEntity
import www.sbstechnologies.sbscrm.data.entity.ReminderWithLead
import www.sbstechnologies.sbscrm.data.entity.TaskEntity
import www.sbstechnologies.sbscrm.data.entity.TaskWithLead

/** Tasks and reminders are both served by [AgendaRepository]. */
typealias TaskRepository = AgendaRepository
/**
 * Both aliases name the same class, so a TaskRepository and a ReminderRepository taken from
 * getInstance are one and the same object.
 */
typealias ReminderRepository = AgendaRepository

/**
 * Repository for agenda tasks and reminders, shared as a singleton
 * through [getInstance].
 */
class AgendaRepository(
    private val taskDao     : TaskDao,
    private val reminderDao : ReminderDao
) {

    // ── TASKS ─────────────────────────────────────────────────────────────────

    fun getAllTasksWithLead(): Flow<List<TaskWithLead>> =
        taskDao.getAllTasksWithLead()

    suspend fun insertTask(task: TaskEntity): Long =
        taskDao.insertTask(task)

    /**
     * Only leadId and title are set, so every other TaskEntity field keeps its constructor
     * default; the id returned is whatever insertTask returns.
     */
    suspend fun createTask(leadId: Long, title: String): Long =
        taskDao.insertTask(TaskEntity(leadId = leadId, title = title))

    fun getTasksForLead(leadId: Long): Flow<List<TaskEntity>> =
        taskDao.getTasksForLead(leadId)

    suspend fun updateTask(task: TaskEntity) =
        taskDao.updateTask(task)

    suspend fun setTaskCompleted(taskId: Long, completed: Boolean) =
        taskDao.setTaskCompleted(taskId, completed)

    suspend fun deleteTask(task: TaskEntity) =
        taskDao.deleteTask(task)

    /** Deletes the tasks tied to the given lead. */
    suspend fun deleteTasksForLead(leadId: Long) =
        taskDao.deleteTasksForLead(leadId)

    // ── REMINDERS ─────────────────────────────────────────────────────────────

    fun getOverdueReminders(now: Long): Flow<List<ReminderWithLead>> =
        reminderDao.getOverdueRemindersWithLead(now)

    /**
     * The bounds go to the DAO in the same order, and its query alone decides whether start and
     * end are inclusive.
     */
    fun getRemindersBetween(
        start: Long,
        end  : Long
    ): Flow<List<ReminderWithLead>> =
        reminderDao.getRemindersWithLeadBetween(start, end)

    suspend fun insertReminder(reminder: ReminderEntity): Long =
        reminderDao.insertReminder(reminder)

    /**
     * As with createTask, any ReminderEntity fields not given here keep their defaults.
     */
    suspend fun createReminder(leadId: Long, triggerAt: Long, message: String): Long =
        reminderDao.insertReminder(ReminderEntity(leadId = leadId, triggerAt = triggerAt, message = message))

    fun getPendingReminders(): Flow<List<ReminderEntity>> =
        reminderDao.getPendingReminders()

    fun getRemindersForLead(leadId: Long): Flow<List<ReminderEntity>> =
        reminderDao.getRemindersForLead(leadId)

    suspend fun updateReminder(reminder: ReminderEntity) =
        reminderDao.updateReminder(reminder)

    suspend fun completeReminder(reminderId: Long) =
        reminderDao.markCompleted(reminderId)

    // ── SINGLETON ─────────────────────────────────────────────────────────────

    companion object {
        // @Volatile lets the unlocked first read of INSTANCE on another thread see an instance
        // once it has been assigned.
        @Volatile
        private var INSTANCE: AgendaRepository? = null

        /** Returns the one shared AgendaRepository instance. */
        fun getInstance(context: Context): AgendaRepository =
            INSTANCE ?: synchronized(this) {
                val db = CRMDatabase.getInstance(context)
                // Two threads can both pass the outer null check, so INSTANCE is checked again
                // under the lock; only the first thread builds, and the second reuses that
                // instance.
                INSTANCE ?: AgendaRepository(db.taskDao(), db.reminderDao())
                    .also { INSTANCE = it }
            }
    }
}
