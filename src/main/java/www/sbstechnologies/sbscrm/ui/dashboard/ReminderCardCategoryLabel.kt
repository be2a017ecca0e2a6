/*
 * Shows a reminder's category name as small padded label text, coloured by looking up that same
 * name in CategoryConstants.
 */
package www.sbstechnologies.sbscrm.ui.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import www.sbstechnologies.sbscrm.data.model.CategoryConstants

// Category label on a reminder card, tinted with the category's colour
@Composable
fun CategoryBadge(category: String) {
    // One category string serves as both the shown text and the colour lookup key, so the label
    // and its tint come from the same value.
    Text(
        text = category,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelSmall,
        color = CategoryConstants.getCategoryColor(category)
    )
}
