package www.sbstechnologies.sbscrm.ui.calllog

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.model.CategoryConstants
import www.sbstechnologies.sbscrm.data.model.Contact
import www.sbstechnologies.sbscrm.ui.components.CategoryStatusDialog

/**
 * A contact with its summed calls; a tap expands it to its category and status, whose edit button
 * opens the category/status picker.
 */
@Composable
fun ExpandableContactCard(
    model: ContactUiModel,
    navController: NavController,
    categories: List<CategoryWithStatuses>,
    onUpdateCrmInfo: (Contact, String, String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }
    val category = model.leadEntity?.category ?: CategoryConstants.CAT_UNCATEGORIZED
    val status = model.leadEntity?.status ?: "New"

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clickable { expanded = !expanded }
            .animateContentSize()
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(model.contact.name, fontWeight = FontWeight.Bold)
                    Text(model.contact.phoneNumber, style = MaterialTheme.typography.bodySmall)
                }
                Surface(shape = RoundedCornerShape(8.dp), color = CategoryConstants.getCategoryBgColor(category)) {
                    ExpandableContactCardLabel(category)()
                }
            }
            Text(
                "Calls: ${model.totalCallCount} · Last: ${formatCallTime(model.lastCallTime)}",
                style = MaterialTheme.typography.bodySmall
            )
            if (expanded) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Status: $status", modifier = Modifier.weight(1f))
                    TextButton(onClick = { showDialog = true }) { ExpandableContactCardIcon(category)(this) }
                }
            }
        }
    }

    if (showDialog) {
        CategoryStatusDialog(
            currentCategory = category,
            currentStatus = status,
            categoriesWithStatuses = categories,
            onDismiss = { showDialog = false },
            onApply = { newCategory, newStatus ->
                onUpdateCrmInfo(model.contact, newCategory, newStatus)
                showDialog = false
            }
        )
    }
}
