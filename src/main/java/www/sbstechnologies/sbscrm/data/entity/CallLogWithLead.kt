/*
 * Pairs a call log with the lead whose id equals its leadId, or with null when none matches.
 */
package www.sbstechnologies.sbscrm.data.entity

import androidx.room.Embedded
import androidx.room.Relation

data class CallLogWithLead(
    @Embedded val callLog: CallLogEntity,
    @Relation(
        parentColumn = "leadId",
        entityColumn = "id"
    )
    val lead: LeadEntity?
)
