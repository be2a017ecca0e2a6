/*
 * Holds one activity entry as plain values; type is an unconstrained String.
 */
package www.sbstechnologies.sbscrm.ui.dashboard

data class ActivityItem(
    val description: String,
    val timestamp: Long,
    val type: String
)
