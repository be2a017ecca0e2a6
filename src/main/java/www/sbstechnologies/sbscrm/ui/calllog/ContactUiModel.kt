package www.sbstechnologies.sbscrm.ui.calllog

import www.sbstechnologies.sbscrm.data.entity.LeadEntity
import www.sbstechnologies.sbscrm.data.model.Contact

/**
 * One row of the contacts tab: the contact, its lead when there is one, and the calls summed over
 * every lead of the same number. Without explicit counts the lead's own are used.
 */
data class ContactUiModel(
    val contact: Contact,
    val leadEntity: LeadEntity?,
    val totalCallCount: Int = leadEntity?.callCount ?: 0,
    val lastCallTime: Long = leadEntity?.lastCallTime ?: 0L
)
