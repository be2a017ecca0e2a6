package www.sbstechnologies.sbscrm.ui.dashboard

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// One activity card per recent activity
fun LazyListScope.activityItems(activities: List<ActivityItem>) {
    // Without a key lambda, each card is identified by its index.
    items(activities) { activity ->
        ActivityCard(activity)
    }
}
