/*
 * Saves overlay edits to a lead through LeadRepository. When currentLeadId is 0, it first creates
 * the lead and stores the returned id. It then updates the name, status and category on that id,
 * in that order.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import www.sbstechnologies.sbscrm.data.entity.LeadEntity
import www.sbstechnologies.sbscrm.data.repository.LeadRepository

/**
 * Updates lead information from overlay
 */
suspend fun updateLeadFromOverlay(
    repository: LeadRepository,
    phoneNumber: String,
    newName: String,
    newStatus: String,
    newCategory: String,
    currentLeadId: MutableState<Long>,
    lead: State<LeadEntity?>
) {
    // Create lead if it doesn't exist
    if (currentLeadId.value == 0L) {
        // The value 0L marks a lead not yet known, so this insert must run before the updates
        // below, which need a real id.
        val id = repository.insertOrUpdateLead(phoneNumber, newName)
        currentLeadId.value = id
    }
    
    // Update lead info
    val currentCompany = lead.value?.company ?: ""
    // When lead is null, company and email are sent as empty strings.
    val currentEmail = lead.value?.email ?: ""
    // This reads currentLeadId.value after the possible assignment above, so a just-created lead
    // also gets these updates.
    repository.updateLeadContactInfo(
        currentLeadId.value,
        newName,
        currentCompany,
        currentEmail
    )
    
    // Update status
    repository.updateLeadStatus(currentLeadId.value, newStatus)
    
    // Update category
    repository.updateLeadCategory(currentLeadId.value, newCategory)
}
