/*
 * Room table of named statuses, each owned by one category row through categoryId; deleting that
 * category cascades to its statuses.
 */
package www.sbstechnologies.sbscrm.data.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Status Entity for storing lead statuses per category.
 */
@Entity(
    tableName = "statuses",
    foreignKeys = [
        ForeignKey(
            entity = CategoryEntity::class,
            parentColumns = ["id"],
            childColumns = ["categoryId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["categoryId"])]
)
/**
 * id is 0 until Room assigns one on insert; colorHex defaults to null and isSystemDefault to
 * false.
 */
data class StatusEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val categoryId: Long,
    val name: String,
    val colorHex: String? = null,
    val isSystemDefault: Boolean = false
)
