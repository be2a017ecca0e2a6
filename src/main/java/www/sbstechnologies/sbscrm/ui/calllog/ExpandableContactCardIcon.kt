/*
 * Draws the inner content of a category chip: the category text, a 4 dp gap, then a small edit
 * icon.
 */
package www.sbstechnologies.sbscrm.ui.calllog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ExpandableContactCardIcon(private val category: String) {
    /**
     * `rowScope` is not used. The three elements appear in the order they are emitted inside the
     * caller's row.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // `maxLines = 1` keeps a long category name on a single line instead of letting it grow
        // the row.
        Text(
            text = category,
            fontSize = 12.sp,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(4.dp))
        // `contentDescription` is null, so screen readers skip the icon and announce only the
        // category text.
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }
}
