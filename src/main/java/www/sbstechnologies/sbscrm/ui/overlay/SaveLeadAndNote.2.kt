package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.runtime.MutableState
import www.sbstechnologies.sbscrm.data.repository.CallLogRepository
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.util.DataStoreManager

/**
 * Lead id and note id are written back into the shared state, so saving again from the same
 * overlay reuses that lead and note instead of creating new ones.
 */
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
    // Runs even when the note is blank, so a status change alone is still saved.
    repository.updateLeadStatus(currentLeadId.value, status)
    if (note.isNotBlank()) {
        val noteId = currentNoteId.value
        if (noteId != null) {
            repository.updateNoteContent(noteId, note)
        } else {
            val newNoteId = repository.addNote(currentLeadId.value, note)
            currentNoteId.value = newNoteId
        }
        // Only a non-blank note reaches the call log.
        callLogRepository.updateLatestCallNote(phoneNumber, note)
    }
    // Cleared whether or not a note was saved, before the overlay closes.
    dataStore.clearSessionNote(phoneNumber)
    onClose()
}
