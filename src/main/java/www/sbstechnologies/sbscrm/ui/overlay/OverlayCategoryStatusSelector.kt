/*
 * A two-step modal picker: the user chooses a category first, then a status from that category's
 * list, and the chosen pair is reported through onApply. Three pieces of local state drive it: the
 * tentative category, the tentative status, and which step is on screen. Picking a category sets a
 * default status and moves to step 2; the back arrow returns to step 1 and keeps both choices.
 * Both lists come from categoriesWithStatuses when it is non-empty, otherwise from
 * CategoryConstants. Nothing is reported until a status row is tapped, and the close button only
 * calls onDismiss.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.model.CategoryConstants
import www.sbstechnologies.sbscrm.ui.theme.AppDarkSurface
import www.sbstechnologies.sbscrm.ui.theme.AppTextGray
import www.sbstechnologies.sbscrm.ui.theme.AppTextWhite

@Composable
fun OverlayCategoryStatusSelector(
    currentCategory: String,
    currentStatus: String,
    categoriesWithStatuses: List<CategoryWithStatuses>,
    onDismiss: () -> Unit,
    onApply: (String, String) -> Unit
) {
    // remember has no keys, so these start from currentCategory and currentStatus on first
    // composition only; new parameter values passed while the overlay stays shown do not reset the
    // selection.
    var selectedCategory by remember { mutableStateOf(currentCategory) }
    var selectedStatus by remember { mutableStateOf(currentStatus) }
    // Only 1 and 2 are ever assigned, and any value other than 1 renders the status list.
    var step by remember { mutableIntStateOf(1) } // 1 = Category, 2 = Status

    // Dimmed full-screen backdrop with the card centred on it. The backdrop has no click action,
    // so tapping outside the card does not dismiss; only the close button does.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .clickable(enabled = false) {},
        contentAlignment = Alignment.Center
    ) {
        // The card takes 90% of the width and 240 to 400 dp of height; taller lists scroll inside
        // it rather than growing the card.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .heightIn(min = 240.dp, max = 400.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = AppDarkSurface)
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Going back only changes step, so the earlier category and status stay
                    // highlighted when step 1 is shown again.
                    if (step == 2) {
                        IconButton(onClick = { step = 1 }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = AppTextWhite)
                        }
                    }
                    Text(
                        text = if (step == 1) "Select Category" else "Select Status",
                        modifier = Modifier.weight(1f),
                        color = AppTextWhite,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Dismissing reports nothing, even if a category was already chosen in step 1.
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = AppTextWhite)
                    }
                }
                
                HorizontalDivider(color = AppTextGray.copy(alpha = 0.3f))
                
                // weight(1f) gives the list the height left below the header and divider, which
                // keeps the LazyColumn scrolling inside the card's maximum height.
                Box(modifier = Modifier.weight(1f)) {
                    if (step == 1) {
                        // A non-empty entity list replaces the constants entirely;
                        // CategoryConstants.selectableCategories is used only when no entities
                        // were passed.
                        val categories = if (categoriesWithStatuses.isNotEmpty()) {
                            categoriesWithStatuses.map { it.category.name }
                        } else {
                            CategoryConstants.selectableCategories
                        }
                        
                        LazyColumn {
                            items(categories.size) { index ->
                                val category = categories[index]
                                // Rows are matched by name, so two categories with the same name
                                // would both show as selected.
                                val isSelected = category == selectedCategory
                                ListItem(
                                    headlineContent = {
                                        Text(
                                            text = category,
                                            color = if (isSelected) Color.Blue else AppTextWhite,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                        )
                                    },
                                    trailingContent = if (isSelected) {
                                        { Icon(Icons.Default.Check, contentDescription = null, tint = Color.Blue) }
                                    } else null,
                                    modifier = Modifier.clickable {
                                        selectedCategory = category
                                        // Unlike the lookup in step 2, a category that is missing
                                        // from a non-empty entity list does not fall back to
                                        // CategoryConstants here; it gets an empty list.
                                        val statuses = if (categoriesWithStatuses.isNotEmpty()) {
                                            categoriesWithStatuses.find { it.category.name == category }?.statuses?.map { it.name }
                                        } else {
                                            CategoryConstants.categoryStatusMap[category]
                                        } ?: emptyList()
                                        // Prefers the first status that is not "New". For example,
                                        // ["New", "Open", "Closed"] gives "Open", ["New"] gives
                                        // "New", and an empty list also gives "New".
                                        val defaultStatus = statuses.find { it != "New" } ?: statuses.firstOrNull() ?: "New"
                                        selectedStatus = defaultStatus
                                        // Moving to step 2 only shows the status list; nothing is
                                        // applied until a status row is tapped.
                                        step = 2
                                    },
                                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                                )
                            }
                        }
                    } else {
                        // For a category missing from a non-empty entity list, this falls back to
                        // categoryStatusMap, and then to ["New"] if the map has no entry. Because
                        // of that, the default set in step 1 (from an empty list, so "New") may
                        // not match any row shown here.
                        val statuses = if (categoriesWithStatuses.isNotEmpty()) {
                            categoriesWithStatuses.find { it.category.name == selectedCategory }?.statuses?.map { it.name }
                                ?: CategoryConstants.categoryStatusMap[selectedCategory]
                        } else {
                            CategoryConstants.categoryStatusMap[selectedCategory]
                        } ?: listOf("New")

                        LazyColumn {
                            items(statuses.size) { index ->
                                val status = statuses[index]
                                // If selectedStatus is not in this list, for example when
                                // currentStatus came from elsewhere, no row is highlighted.
                                val isSelected = status == selectedStatus
                                ListItem(
                                    headlineContent = {
                                        Text(
                                            text = status,
                                            color = if (isSelected) Color.Blue else AppTextWhite,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                        )
                                    },
                                    trailingContent = if (isSelected) {
                                        { Icon(Icons.Default.Check, contentDescription = null, tint = Color.Blue) }
                                    } else null,
                                    modifier = Modifier.clickable {
                                        selectedStatus = status
                                        // The tap reports the pair at once and changes neither
                                        // step nor visibility, so the caller must hide the overlay
                                        // after onApply.
                                        onApply(selectedCategory, selectedStatus)
                                    },
                                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
