/*
 * Room table of reminders tied to a lead through leadId, with a time, an optional message and a
 * completion flag.
 */
package www.sbstechnologies.sbscrm.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * triggerAt has no default, so each reminder needs an explicit time; queries must use the column
 * names dueDate and isCompleted.
 */
@Entity(tableName = "reminders")
data class ReminderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val leadId: Long,
    @ColumnInfo(name = "dueDate") val triggerAt: Long,
    val message: String? = null,
    @ColumnInfo(name = "isCompleted") val completed: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
