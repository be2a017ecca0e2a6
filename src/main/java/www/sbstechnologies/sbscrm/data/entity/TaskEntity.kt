/*
 * Room table of tasks, each tied to one lead by leadId; deleting the lead cascades to its tasks,
 * and leadId is indexed.
 */
package www.sbstechnologies.sbscrm.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Task entity linked to a lead
 */
@Entity(
    tableName = "tasks",
    foreignKeys = [
        ForeignKey(
            entity = LeadEntity::class,
            parentColumns = ["id"],
            childColumns = ["leadId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("leadId")]
)
/**
 * completed is stored in the column isCompleted; createdAt takes the clock millis when the object
 * is built, not when it is inserted.
 */
data class TaskEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val leadId: Long,
    val title: String,
    @ColumnInfo(name = "isCompleted") val completed: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val dueDate: Long? = null
)
