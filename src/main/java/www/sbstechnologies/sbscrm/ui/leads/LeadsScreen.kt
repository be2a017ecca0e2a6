package www.sbstechnologies.sbscrm.ui.leads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import www.sbstechnologies.sbscrm.data.model.CategoryConstants
import www.sbstechnologies.sbscrm.ui.components.LeaderAvatar
import www.sbstechnologies.sbscrm.ui.components.LeaderCard
import www.sbstechnologies.sbscrm.ui.theme.AppTextGray
import www.sbstechnologies.sbscrm.ui.theme.AppTextWhite

/**
 * Every stored lead, newest update first: name (or the number when it has none), number, and
 * category • status tinted with the category's colour.
 */
@Composable
fun LeadsScreen(viewModel: LeadsViewModel = viewModel()) {
    val leads by viewModel.leads.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text("Leads", style = MaterialTheme.typography.headlineMedium, color = AppTextWhite)
        }
        if (leads.isEmpty()) {
            item { Text("No leads yet", color = AppTextGray) }
        }
        items(leads, key = { it.id }) { lead ->
            val name = lead.contactName ?: lead.phoneNumber
            LeaderCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LeaderAvatar(name = name)
                    Column(modifier = Modifier.padding(start = 12.dp)) {
                        Text(name, style = MaterialTheme.typography.titleMedium, color = AppTextWhite)
                        Text(lead.phoneNumber, style = MaterialTheme.typography.bodyMedium, color = AppTextGray)
                        Text(
                            "${lead.category} • ${lead.status}",
                            style = MaterialTheme.typography.labelMedium,
                            color = CategoryConstants.getCategoryColor(lead.category)
                        )
                    }
                }
            }
        }
    }
}
