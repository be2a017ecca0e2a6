package www.sbstechnologies.sbscrm.data.entity

import androidx.room.DatabaseView

/**
 * The calls relation read by LeadDao.getCallsCountBetween: each call_log row with its start time
 * and type.
 */
@DatabaseView(viewName = "calls", value = "SELECT callTimestamp AS startTime, callType FROM call_log")
data class CallsView(
    val startTime: Long,
    val callType: String
)
