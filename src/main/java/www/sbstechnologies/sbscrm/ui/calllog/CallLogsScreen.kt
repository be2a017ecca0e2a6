/*
 * Builds the Calls tab's top bar, with a two-tab row, the search field and, on the history tab,
 * the filter chips, and hands the body to a remembered CallLogsScreenContent. The selected tab and
 * the search text are kept here; the text goes to search or searchContacts on the view model
 * according to the tab, and a chip calls setFilter. A LaunchedEffect watches the list's scroll
 * position and asks the view model for more rows.
 */
package www.sbstechnologies.sbscrm.ui.calllog

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

/**
 * These labels are both the chip texts and the values passed to setFilter and compared with
 * selectedFilter.
 */
private val callFilters = listOf("All", "Leads", "Customers", "Missed", "Ignored")

/**
 * The Calls tab: call history (tab 0) with filters, or the contacts (tab 1); the search field
 * searches the shown tab. The history loads its next page once its last row is shown.
 */
@Composable
fun CallLogsScreen(navController: NavController, viewModel: CallLogViewModel = viewModel()) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val selectedTab = remember { mutableIntStateOf(0) }
    // Kept as State objects rather than read here; CallLogsScreenContent reads their values when
    // it composes.
    val logs = viewModel.logs.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    val categoriesWithStatuses = viewModel.categoriesWithStatuses.collectAsState()
    val contacts = viewModel.contacts.collectAsState()
    val selectedFilter by viewModel.selectedFilter.collectAsState()
    var query by remember { mutableStateOf("") }

    // listState, selectedTab and the collected States are remembered holders that keep their
    // identity, so the content object is rebuilt only when the view model, controller or context
    // changes.
    val content = remember(viewModel, navController, context) {
        CallLogsScreenContent(listState, navController, viewModel, selectedTab, logs, isLoading, categoriesWithStatuses, context, contacts)
    }

    // Keyed on listState, so the collector lives as long as the screen; snapshotFlow re-evaluates
    // whenever the layout, loading flag or list changes and emits only when the result changes.
    LaunchedEffect(listState) {
        snapshotFlow {
            // With 20 logs the check turns true once index 19 is visible and no load runs; one
            // loadNextPage follows, and another needs the value to drop to false, e.g. while the
            // next page loads, and rise again. Tab 1 never triggers paging.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            !isLoading.value && logs.value.isNotEmpty() && last >= logs.value.size - 1
        }.collect { atEnd -> if (atEnd && selectedTab.intValue == 0) viewModel.loadNextPage() }
    }

    Scaffold(
        topBar = {
            Column {
                PrimaryTabRow(selectedTabIndex = selectedTab.intValue) {
                    listOf("Call History", "Contacts").forEachIndexed { index, title ->
                        Tab(
                            selected = selectedTab.intValue == index,
                            onClick = {
                                selectedTab.intValue = index
                                // the field searches whichever tab is shown
                                if (query.isNotEmpty()) {
                                    // Switching tabs reruns the current text on the newly shown
                                    // tab; with empty text no search call is made.
                                    if (index == 0) viewModel.search(query) else viewModel.searchContacts(query)
                                }
                            },
                            text = { Text(title) }
                        )
                    }
                }
                // Every keystroke sends a search call for the shown tab.
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        if (selectedTab.intValue == 0) viewModel.search(it) else viewModel.searchContacts(it)
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    placeholder = { Text("Search by name or number") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true
                )
                // Filter chips exist only on the history tab.
                if (selectedTab.intValue == 0) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Choosing a chip empties the field locally and calls only setFilter; no
                        // search call is sent with the empty text.
                        callFilters.forEach { filter ->
                            FilterChip(
                                selected = selectedFilter == filter,
                                onClick = {
                                    query = ""
                                    viewModel.setFilter(filter)
                                },
                                label = { Text(filter) }
                            )
                        }
                    }
                }
            }
        }
    ) { padding -> content(padding) }
}
