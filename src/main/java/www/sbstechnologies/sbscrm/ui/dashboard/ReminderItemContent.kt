package www.sbstechnologies.sbscrm.ui.dashboard

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// One reminder card per upcoming reminder
fun LazyListScope.reminderItems(reminders: List<ReminderItem>) {
    // No key is passed, so items are tracked by list position.
    items(reminders) { reminder ->
        ReminderCard(reminder)
    }
}
