/*
 * Join table linking leads to labels; the composite key rejects duplicate pairs.
 */
package www.sbstechnologies.sbscrm.data.entity

import androidx.room.Entity

@Entity(tableName = "lead_label_cross_ref", primaryKeys = ["leadId", "labelId"])
data class LeadLabelCrossRef(
    val leadId: Long,
    val labelId: Long
)
