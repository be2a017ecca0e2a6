/*
 * Stores a named lead category with a colour hex string, an icon name, and a system-default flag
 * that starts false.
 */
package www.sbstechnologies.sbscrm.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "lead_categories")
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val colorHex: String,
    val iconName: String,
    val isSystemDefault: Boolean = false
)
