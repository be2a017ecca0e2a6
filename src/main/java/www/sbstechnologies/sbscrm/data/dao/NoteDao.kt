/*
 * Room access to lead_notes: a newest-first Flow of one lead's notes, plus insert, full update,
 * content-only update and delete.
 */
package www.sbstechnologies.sbscrm.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import www.sbstechnologies.sbscrm.data.entity.NoteEntity

@Dao
interface NoteDao {
    @Query("SELECT * FROM lead_notes WHERE leadId = :leadId ORDER BY createdAt DESC")
    fun getNotesForLead(leadId: Long): Flow<List<NoteEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNote(note: NoteEntity): Long

    @Update
    suspend fun updateNote(note: NoteEntity)

    /**
     * Changes only content and updatedAt, leaving other fields as stored; the caller supplies the
     * timestamp.
     */
    @Query("UPDATE lead_notes SET content = :content, updatedAt = :timestamp WHERE id = :noteId")
    suspend fun updateNoteContent(noteId: Long, content: String, timestamp: Long)

    @Delete
    suspend fun deleteNote(note: NoteEntity)
}
