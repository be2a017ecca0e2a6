/*
 * Lists the categories held by CategorySettingsViewModel, each with its statuses, in a lazy
 * column, and opens dialogs that add a category or a status. CategorySettingsScreen reads the
 * categories flow once per recomposition and gives that one list to the item key, the content type
 * and the item content, so all three index into the same snapshot. The add-category dialog is a
 * flag that the screen owns. Confirming it calls addCategory with a colour derived from the name
 * and then clears the flag. CategoryItem keeps its own expansion and add-status flags, and
 * NameDialog serves both add dialogs.
 */
package www.sbstechnologies.sbscrm.ui.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import www.sbstechnologies.sbscrm.data.entity.CategoryEntity
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.entity.StatusEntity
import www.sbstechnologies.sbscrm.data.model.CategoryConstants
import www.sbstechnologies.sbscrm.ui.theme.AppTextGray
import www.sbstechnologies.sbscrm.ui.theme.AppTextWhite

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategorySettingsScreen(onBackClick: () -> Unit, viewModel: CategorySettingsViewModel = viewModel()) {
    // A plain value, so the list below and itemContent always come from the same emission.
    val categories = viewModel.categories.collectAsState().value
    // This flag is held with remember rather than rememberSaveable, so an open dialog closes after
    // a configuration change.
    var showAddCategoryDialog by remember { mutableStateOf(false) }
    // The icon content is remembered per onBackClick, so it is rebuilt only when a different back
    // callback arrives.
    val backIcon = remember(onBackClick) { BackIconButtonContent(onBackClick) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Categories & Statuses") }, navigationIcon = { backIcon() })
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAddCategoryDialog = true }) {
                Icon(Icons.Default.Add, contentDescription = "Add Category")
            }
        }
    ) { paddingValues ->
        val itemContent = remember(categories, viewModel) { ItemContentLambda(categories, viewModel) }
        LazyColumn(Modifier.fillMaxSize().padding(paddingValues)) {
            // The count, key and contentType all read categories by index and must see the same
            // list. Keying each item by category.id keeps a card's remembered flags with its
            // category when other categories are added or removed.
            items(
                count = categories.size,
                key = ItemKeyLambda({ item: CategoryWithStatuses -> item.category.id }, categories),
                contentType = ItemContentTypeLambda(NullItemKeyLambda(), categories)
            ) { index -> itemContent(this, index) }
        }
    }

    if (showAddCategoryDialog) {
        // The dialog passes in the trimmed name. The colour hex comes from CategoryConstants for
        // that name, and the last argument is the fixed string "label".
        AddCategoryDialog(
            onDismiss = { showAddCategoryDialog = false },
            onAdd = { name ->
                viewModel.addCategory(name, CategoryConstants.getCategoryColorHex(name), "label")
                showAddCategoryDialog = false
            }
        )
    }
}

/** A category card; its expansion and the add-status dialog are kept per card. */
@Composable
fun CategoryItem(
    item: CategoryWithStatuses,
    onAddStatus: (Long, String) -> Unit,
    onDeleteCategory: (CategoryEntity) -> Unit,
    onDeleteStatus: (StatusEntity) -> Unit
) {
    // Both flags live only while this card is composed, and they reset to false when it leaves
    // composition.
    val expanded = remember { mutableStateOf(false) }
    val showAddStatusDialog = remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        // The content receives the state objects rather than their values, so writes it makes
        // reach this card's expansion and the dialog check below.
        CategoryItemContent(item.statuses, expanded, item.category, onDeleteCategory, onDeleteStatus, showAddStatusDialog)
    }
    if (showAddStatusDialog.value) {
        // Confirming sends this card's category id with the trimmed name and closes the dialog,
        // while dismissing only closes it.
        NameDialog(
            title = "Add Status to ${item.category.name}",
            label = "Status name",
            onDismiss = { showAddStatusDialog.value = false },
            onConfirm = { name ->
                onAddStatus(item.category.id, name)
                showAddStatusDialog.value = false
            }
        )
    }
}

@Composable
private fun AddCategoryDialog(onDismiss: () -> Unit, onAdd: (String) -> Unit) {
    NameDialog(title = "Add Category", label = "Category name", onDismiss = onDismiss, onConfirm = onAdd)
}

/** A dialog asking for one name; Add stays disabled while the name is blank. */
@Composable
private fun NameDialog(
    title: String,
    label: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // The name starts empty on every opening, because NameDialog is composed only while the
    // caller's flag is true.
    var name by remember { mutableStateOf("") }
    // Confirming sends name.trim(), so " Leads " arrives as "Leads". Because Add is disabled for
    // empty or all-space input, the trimmed name is never empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = AppTextWhite) },
        text = {
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(label) }, singleLine = true)
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text("Add") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = AppTextGray) }
        }
    )
}
