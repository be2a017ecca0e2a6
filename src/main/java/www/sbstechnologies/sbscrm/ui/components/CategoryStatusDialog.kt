/*
 * Lets the user pick a category and then one of its statuses inside a single AlertDialog, and
 * reports the pair through onApply. Three remembered states drive it: step switches the body
 * between the category list and the status list, while selectedCategory and selectedStatus start
 * from the values passed in. Tapping a category row updates both selections and moves to step 2,
 * and the back arrow only sets step back to 1. Names come from categoriesWithStatuses when that
 * list has entries, otherwise from CategoryConstants, with "New" as the last fallback.
 */
package www.sbstechnologies.sbscrm.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.model.CategoryConstants
import www.sbstechnologies.sbscrm.ui.theme.appAccentPurple
import www.sbstechnologies.sbscrm.ui.theme.AppDarkSurface as appDarkSurface
import www.sbstechnologies.sbscrm.ui.theme.AppTextGray as appTextGray
import www.sbstechnologies.sbscrm.ui.theme.AppTextWhite as appTextWhite

// Two-step category/status picker:
// - Step 1 -> show category list (LazyColumn with categories)
// - Step 2 -> show statuses for chosen category
@Composable
fun CategoryStatusDialog(
    currentCategory: String,
    currentStatus: String,
    categoriesWithStatuses: List<CategoryWithStatuses>,
    onDismiss: () -> Unit,
    onApply: (String, String) -> Unit
) {
    // State definitions
    var selectedCategory by remember { mutableStateOf(currentCategory)}
    // remember has no keys, so these start values are read only on first composition; if the
    // caller passes a different currentCategory or currentStatus while the dialog stays shown, the
    // selections keep their earlier values.
    var selectedStatus by remember { mutableStateOf(currentStatus) }
    // step == 1 => category selection, step == 2 => status selection
    var step by remember { mutableIntStateOf(1) }

    // Tapping outside or pressing back calls onDismiss directly; the dialog keeps no visibility
    // flag of its own, so it goes away only when the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if(step == 2)
                TextButton(onClick = {  onApply(selectedCategory, selectedStatus)}) {
                    // Add exists only in step 2, which is reached only through a category row
                    // click, so onApply never runs before a category has been tapped; it does not
                    // call onDismiss, so closing is left to the caller.
                    Text("Add", color = appTextWhite)
                }
            },
        dismissButton = {
             TextButton(onClick = onDismiss) {
                 Text("Cancel", color = appTextGray)
             }
         },
         title = {
             Row(verticalAlignment = Alignment.CenterVertically) {
                 // Going back keeps selectedStatus; it is replaced only if the user then taps a
                 // category other than selectedCategory, so tapping the same one again returns to
                 // step 2 with the earlier status still chosen.
                 if (step == 2) {
                     // back button to return to category selection
                     IconButton(onClick = { step = 1 }) {
                         Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = appTextGray)
                     }
                 }
                 Text(
                     text = if (step == 1) "Select Category" else "Select Status",
                     color = appTextWhite,
                     fontWeight = FontWeight.Bold
                 )
             }
         },
        text = {
            // Provide a bounded container so the inner LazyColumn can scroll
            Box(modifier = Modifier.heightIn(max = 400.dp), contentAlignment = Alignment.TopStart) {
                if (step == 1) {
                    // STEP 1: categories list (scrollable, clickable rows)

                    val categoryNames = if (categoriesWithStatuses.isNotEmpty()) {
                        // The stored list wins as soon as it has any entry, and
                        // selectableCategories is used only when it is empty, so the two sources
                        // are never mixed in this list.
                        categoriesWithStatuses.map { it.category.name }
                    } else {
                        CategoryConstants.selectableCategories
                    }

                    LazyColumn() {
                        // Each name becomes one row; items has no key, so rows are tracked by
                        // position, and a repeated name would show twice with both rows
                        // highlighted together.
                        items(categoryNames) { category ->
                            val rowClick = {
                                // reset status selection when category changes
                                if (category != selectedCategory) {
                                    // Status is reset when the picked category differs from the
                                    // last pick, so a status of a category tried and left never
                                    // stays. Lookup order is stored statuses, then the constant
                                    // map, then "New", and the first entry becomes the default.
                                    val statuses = categoriesWithStatuses
                                        .firstOrNull { it.category.name == category }
                                        ?.statuses?.map { it.name }
                                        ?: CategoryConstants.categoryStatusMap[category]
                                        ?: listOf("New")
                                    // For example, a category whose stored statuses are Hot then
                                    // Cold gives Hot; a stored category with an empty status list
                                    // yields an empty list rather than null, so the constant map
                                    // is skipped and firstOrNull falls back to New.
                                    selectedStatus = statuses.firstOrNull() ?: "New"
                                }
                                selectedCategory = category
                                step = 2
                            }

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = rowClick)
                                    .padding(vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The button reuses rowClick, so tapping the circle or the rest of
                                // the row selects the category and advances in the same way.
                                RadioButton(
                                    selected = category == selectedCategory,
                                    onClick = rowClick,
                                    colors = RadioButtonDefaults.colors(
                                        selectedColor = appAccentPurple,
                                        unselectedColor = appTextGray
                                    )
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(category, color = appTextWhite)
                            }
                        }
                    }
                } else {
                    // STEP 2: statuses list for selectedCategory (scrollable, clickable rows)
                    val statusNames = if (categoriesWithStatuses.isNotEmpty()) {
                        // With stored data, the statuses of the first entry named selectedCategory
                        // are shown and categoryStatusMap is never consulted here; New is offered
                        // only when no entry of that name is found.
                        categoriesWithStatuses
                            .firstOrNull { it.category.name == selectedCategory }
                            ?.statuses
                            ?.map { it.name }
                            ?: listOf("New")
                    } else {
                        // Without stored data, statuses come from the same constant map that
                        // rowClick used for its default, so a newly picked category opens with its
                        // first status selected.
                        CategoryConstants.categoryStatusMap[selectedCategory] ?: listOf("New")
                    }

                    LazyColumn() {
                        items(statusNames) { status ->
                            val rowClick = { selectedStatus = status }

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = rowClick)
                                    .padding(vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Selecting a status only updates selectedStatus; nothing is
                                // reported until Add is pressed, and Cancel calls onDismiss
                                // without onApply.
                                RadioButton(
                                    selected = status == selectedStatus,
                                    onClick = { selectedStatus = status },
                                    colors = RadioButtonDefaults.colors(
                                        selectedColor = appAccentPurple,
                                        unselectedColor = appTextGray
                                    )
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(status, color = appTextWhite)
                            }
                        }
                    }
                }
            }
        },
        containerColor = appDarkSurface
    )
}
