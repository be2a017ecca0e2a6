/*
 * Room table of text notes, each holding its lead's id in leadId.
 */
package www.sbstechnologies.sbscrm.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * leadId is a plain column with no foreign-key constraint, so Room neither checks it nor removes
 * notes with their lead.
 */
@Entity(tableName = "lead_notes")
data class NoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val leadId: Long,
    val content: String,
    val updatedAt: Long = System.currentTimeMillis(),
    val createdAt: Long = System.currentTimeMillis()
)
