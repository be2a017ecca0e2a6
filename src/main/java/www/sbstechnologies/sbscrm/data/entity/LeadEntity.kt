/*
 * Room table holding one row per caller phone number, carrying call history, lead status, category
 * and contact details. Its id links to notes, reminders and labels elsewhere.
 */
package www.sbstechnologies.sbscrm.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index makes a second insert with the same normalized number conflict, so callers must
 * look up or upsert existing rows. Several properties map to differently named columns (callCount
 * is totalCalls, status is leadStatus), which raw SQL queries must use. Each timestamp default is
 * read once, when the object is built.
 */
@Entity(tableName = "leads", indices = [Index(value = ["phoneNumberNormalized"], unique = true)])
data class LeadEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val phoneNumber: String,
    val phoneNumberNormalized: String,
    val contactName: String? = null,
    val callType: String = "INCOMING",
    val isSavedContact: Boolean = false,
    val startTime: Long = System.currentTimeMillis(),
    val endTime: Long = 0L,
    val duration: Int = 0,
    val lastCallTime: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "totalCalls") val callCount: Int = 1,
    @ColumnInfo(name = "leadStatus") val status: String = "New",
    @ColumnInfo(name = "categoryName") val category: String = "UNCATEGORIZED",
    val isIgnored: Boolean = false,
    @ColumnInfo(name = "companyName") val company: String? = null,
    val email: String? = null,
    @ColumnInfo(name = "additionalNotes") val notes: String? = null,
    val isMissedCall: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
