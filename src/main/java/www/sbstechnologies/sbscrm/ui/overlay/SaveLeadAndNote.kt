/*
 * Saves the overlay's lead edits and session note for one phone number, with two variants that
 * share the same MutableState holders. Each one makes sure a lead exists and updates its status.
 * It then writes non-blank note text either as a new note or as an edit of the note saved earlier.
 * The new note id is recorded so repeated saves edit that note instead of adding duplicates. The
 * internal variant also saves the category and contact name, while the public one clears the
 * stored session note and closes.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import www.sbstechnologies.sbscrm.data.entity.LeadEntity
import www.sbstechnologies.sbscrm.data.repository.CallLogRepository
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.util.DataStoreManager

internal suspend fun saveLeadAndNote(
    repository: LeadRepository,
    phoneNumber: String,
    name: String,
    status: String,
    category: String,
    callLogRepository: CallLogRepository,
    currentLeadId: MutableState<Long>,
    resolvedContactName: MutableState<String>,
    lead: State<LeadEntity?>,
    currentSessionNote: MutableState<String>,
    currentNoteId: MutableState<Long?>
) {
    if (currentLeadId.value == 0L) {
        currentLeadId.value = repository.insertOrUpdateLead(phoneNumber, name)
    }
    repository.updateLeadStatus(currentLeadId.value, status)
    repository.updateLeadCategory(currentLeadId.value, category)
    // Contact info is rewritten only when the entered name differs from the resolved one. It keeps
    // the lead's current company and email, or uses empty strings when the lead state holds null.
    if (name != resolvedContactName.value) {
        repository.updateLeadContactInfo(
            currentLeadId.value,
            name,
            lead.value?.company ?: "",
            lead.value?.email ?: ""
        )
    }
    // The note and the call log entry are only written when there is note text
    if (currentSessionNote.value.isNotBlank()) {
        // After the first save, currentNoteId holds the new note's id, so saving again with edited
        // text updates that note rather than adding another.
        if (currentNoteId.value != null) {
            repository.updateNoteContent(currentNoteId.value!!, currentSessionNote.value)
        } else {
            val noteId = repository.addNote(currentLeadId.value, currentSessionNote.value)
            currentNoteId.value = noteId
        }
        callLogRepository.updateLatestCallNote(phoneNumber, currentSessionNote.value)
    }
}

suspend fun saveLeadAndNote(
    repository: LeadRepository,
    phoneNumber: String,
    status: String,
    note: String,
    callLogRepository: CallLogRepository,
    dataStore: DataStoreManager,
    onClose: () -> Unit,
    currentLeadId: MutableState<Long>,
    resolvedContactName: MutableState<String>,
    currentNoteId: MutableState<Long?>
) {
    // A lead id of 0 means no lead has been stored for this number yet
    if (currentLeadId.value == 0L) {
        val newLeadId = repository.insertOrUpdateLead(phoneNumber, resolvedContactName.value)
        currentLeadId.value = newLeadId
    }
    repository.updateLeadStatus(currentLeadId.value, status)
    if (note.isNotBlank()) {
        val noteId = currentNoteId.value
        if (noteId != null) {
            repository.updateNoteContent(noteId, note)
        } else {
            val newNoteId = repository.addNote(currentLeadId.value, note)
            currentNoteId.value = newNoteId
        }
        callLogRepository.updateLatestCallNote(phoneNumber, note)
    }
    // The stored session note is cleared on every call, even when the note is blank, and onClose
    // runs only after all writes have finished.
    dataStore.clearSessionNote(phoneNumber)
    onClose()
}
