/*
 * Shows a category name as a small bold label, padded 8 dp horizontally and 4 dp vertically.
 */
package www.sbstechnologies.sbscrm.ui.calllog

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import www.sbstechnologies.sbscrm.data.model.CategoryConstants

class ExpandableContactCardLabel(private val category: String) {
    @Composable
    operator fun invoke() {
        // Both the text and its color come from `category`, so the color follows whatever
        // `CategoryConstants.getCategoryColor` returns for that exact string.
        Text(
            text = category,
            color = CategoryConstants.getCategoryColor(category),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
