/*
 * Defines one stored call record, optionally tied to a lead, with some Kotlin names mapped onto
 * different column names such as rawNumber and callTimestamp.
 */
package www.sbstechnologies.sbscrm.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "call_log",
    foreignKeys = [
        ForeignKey(
            entity = LeadEntity::class,
            parentColumns = ["id"],
            childColumns = ["leadId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["leadId"]),
        Index(value = ["normalizedNumber"])
    ]
)
/**
 * Deleting a lead deletes its calls through the CASCADE key. A null leadId is not checked against
 * leads, so calls with no lead remain. createdAt takes the clock time when the object is built,
 * not when it is inserted.
 */
data class CallLogEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val leadId: Long? = null,  // Nullable for non-lead calls
    @ColumnInfo(name = "rawNumber") val phoneNumber: String,
    @ColumnInfo(name = "normalizedNumber") val phoneNumberNormalized: String,
    val contactName: String? = null,
    val callType: String,
    val cachedPhotoUri: String? = null,
    val note: String? = null,  // Call notes
    @ColumnInfo(name = "callTimestamp") val timestamp: Long,
    val duration: Long = 0,
    val simSlotIndex: Int = 0,  // SIM slot index
    val recordingPath: String? = null,  // Recording file path
    val isIgnored: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
