/*
 * Manages labels and the lead_label_cross_ref join table that links leads to labels, with Flow
 * reads of leads carrying their label lists.
 */
package www.sbstechnologies.sbscrm.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import www.sbstechnologies.sbscrm.data.entity.LabelEntity
import www.sbstechnologies.sbscrm.data.entity.LeadLabelCrossRef
import www.sbstechnologies.sbscrm.data.entity.LeadWithLabels

@Dao
interface LabelDao {
    @Query("SELECT * FROM labels ORDER BY name ASC")
    fun getAllLabels(): Flow<List<LabelEntity>>

    /**
     * REPLACE deletes a conflicting row and inserts the new one, so saving a label with an
     * existing id overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLabel(label: LabelEntity): Long

    @Delete
    suspend fun deleteLabel(label: LabelEntity)

    /**
     * IGNORE makes assigning an already assigned label do nothing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun assignLabelToLead(crossRef: LeadLabelCrossRef)

    /**
     * Removes only the link; the lead and label rows stay.
     */
    @Query("DELETE FROM lead_label_cross_ref WHERE leadId = :leadId AND labelId = :labelId")
    suspend fun removeLabelFromLead(leadId: Long, labelId: Long)

    @Transaction
    @Query("SELECT * FROM leads WHERE id = :leadId")
    fun getLeadWithLabels(leadId: Long): Flow<LeadWithLabels?>

    @Transaction
    @Query("SELECT * FROM leads")
    fun getAllLeadsWithLabels(): Flow<List<LeadWithLabels>>
}
