/*
 * Read model that pairs one lead with all its labels.
 */
package www.sbstechnologies.sbscrm.data.entity

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/**
 * Room embeds the lead row, then loads labels whose id equals labelId in cross-ref rows whose
 * leadId matches that lead's id.
 */
data class LeadWithLabels(
    @Embedded val lead: LeadEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "id",
        associateBy = Junction(
            value = LeadLabelCrossRef::class,
            parentColumn = "leadId",
            entityColumn = "labelId"
        )
    )
    val labels: List<LabelEntity>
)
