/*
 * Room access to tasks, with lists ordered so open tasks come before completed ones and each group
 * runs from the earliest due date.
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
import www.sbstechnologies.sbscrm.data.entity.TaskEntity
import www.sbstechnologies.sbscrm.data.entity.TaskWithLead

@Dao
interface TaskDao {
    /**
     * isCompleted sorts false (0) before true (1), so ascending order puts open tasks first; this
     * read also loads each task's lead in the same transaction.
     */
    @Transaction
    @Query("SELECT * FROM tasks ORDER BY isCompleted ASC, dueDate ASC")
    fun getAllTasksWithLead(): Flow<List<TaskWithLead>>

    @Query("SELECT * FROM tasks WHERE leadId = :leadId ORDER BY isCompleted ASC, dueDate ASC")
    fun getTasksForLead(leadId: Long): Flow<List<TaskEntity>>

    @Query("SELECT * FROM tasks WHERE isCompleted = 0 ORDER BY dueDate ASC")
    fun getPendingTasks(): Flow<List<TaskEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTask(task: TaskEntity): Long

    @Update
    suspend fun updateTask(task: TaskEntity)

    @Query("UPDATE tasks SET isCompleted = :completed WHERE id = :taskId")
    suspend fun setTaskCompleted(taskId: Long, completed: Boolean)

    @Delete
    suspend fun deleteTask(task: TaskEntity)

    /**
     * Bulk delete of every task for one lead; a lead with no tasks is left as is.
     */
    @Query("DELETE FROM tasks WHERE leadId = :leadId")
    suspend fun deleteTasksForLead(leadId: Long)
}
