/*
 * Renders one category as a collapsible section: a header row with a colour dot, the name, an
 * optional delete button and an expand arrow, and, when expanded, one row per status followed by
 * an add button. The caller owns `expanded` and `showAddStatusDialog`. This code reads and writes
 * them directly, so changing them recomposes this section and anything else that reads them.
 * Deletions only pass the entity to a callback. The displayed list changes only when the caller
 * supplies new `statuses`.
 */
package www.sbstechnologies.sbscrm.ui.settings

import android.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import www.sbstechnologies.sbscrm.data.entity.CategoryEntity
import www.sbstechnologies.sbscrm.data.entity.StatusEntity
import www.sbstechnologies.sbscrm.ui.theme.AppTextGray
import www.sbstechnologies.sbscrm.ui.theme.AppTextWhite

/**
 * Card body of a category: a clickable header that toggles the status list,
 * and, when expanded, the category's statuses plus a button to add a new one.
 */
@Composable
internal fun ColumnScope.CategoryItemContent(
    statuses: List<StatusEntity>,
    expanded: MutableState<Boolean>,
    category: CategoryEntity,
    onDeleteCategory: (CategoryEntity) -> Unit,
    onDeleteStatus: (StatusEntity) -> Unit,
    showAddStatusDialog: MutableState<Boolean>
) {
    Column(Modifier.padding(16.dp)) {
        // Tapping anywhere on the header row flips the caller's `expanded` state. The arrow icon
        // and the status list below both follow it on the next recomposition.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded.value = !expanded.value },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `colorHex` must be a string that `Color.parseColor` accepts, such as "#RRGGBB" or
            // "#AARRGGBB". Otherwise it throws during composition. The parsed Int is wrapped as a
            // Compose colour.
            Box(
                Modifier
                    .size(16.dp)
                    .background(ComposeColor(Color.parseColor(category.colorHex)), CircleShape)
            )
            Spacer(Modifier.width(12.dp))
            // `weight(1f)` makes the name take all the leftover width, which pushes the delete
            // button and the arrow to the right edge.
            Text(
                text = category.name,
                modifier = Modifier.weight(1f),
                color = AppTextWhite,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // System default categories cannot be deleted
            if (!category.isSystemDefault) {
                // This only reports the category to the caller. Nothing is removed here.
                IconButton(onClick = { onDeleteCategory(category) }) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
            // The arrow points up while expanded and down while collapsed. It has no click handler
            // of its own because the whole row is clickable.
            Icon(
                if (expanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null,
                tint = AppTextGray
            )
        }
        // When collapsed, nothing below the header is composed, including the add button.
        if (expanded.value) {
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = ComposeColor(0xFF333333))
            Spacer(Modifier.height(12.dp))
            // Statuses are drawn in the order given. An empty list leaves only the divider and the
            // add button.
            for (status in statuses) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.Circle,
                        contentDescription = null,
                        modifier = Modifier.size(8.dp),
                        tint = AppTextGray
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = status.name,
                        modifier = Modifier.weight(1f),
                        color = AppTextGray
                    )
                    // System default statuses cannot be deleted
                    if (!status.isSystemDefault) {
                        // The button is shrunk to 24dp so the status rows stay more compact than
                        // the header.
                        IconButton(
                            onClick = { onDeleteStatus(status) },
                            modifier = Modifier.size(24.dp)
                        ) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // This only sets the flag to true. No line here sets it back to false, so closing the
            // dialog is left to whoever owns the state.
            OutlinedButton(
                onClick = { showAddStatusDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Text("Add Status")
            }
        }
    }
}
