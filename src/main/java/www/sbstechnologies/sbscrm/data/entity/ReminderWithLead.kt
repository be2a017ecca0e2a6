package www.sbstechnologies.sbscrm.data.entity

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Reminder with associated lead information for display
 */
data class ReminderWithLead(
    @Embedded
    val reminder: ReminderEntity,
    
    @Relation(
        parentColumn = "leadId",
        entityColumn = "id"
    )
    val lead: LeadEntity
)
