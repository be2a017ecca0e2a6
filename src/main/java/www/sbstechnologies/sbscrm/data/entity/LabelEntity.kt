package www.sbstechnologies.sbscrm.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leave id at 0 when building a new label so Room generates the key.
 */
@Entity(tableName = "labels")
data class LabelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val color: String
)
