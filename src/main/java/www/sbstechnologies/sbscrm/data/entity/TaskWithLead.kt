package www.sbstechnologies.sbscrm.data.entity

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Relation to fetch task with lead information
 */
data class TaskWithLead(
    @Embedded val task: TaskEntity,
    @Relation(
        parentColumn = "leadId",
        entityColumn = "id"
    )
    val lead: LeadEntity
)
