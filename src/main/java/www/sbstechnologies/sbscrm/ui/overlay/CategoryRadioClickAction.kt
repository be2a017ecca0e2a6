/*
 * Handles a category radio click: stores the category, picks a status that is valid for it, and
 * sets the shared step state to 2.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import www.sbstechnologies.sbscrm.data.model.CategoryConstants
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses

internal class CategoryRadioClickAction(
    private val category: String,
    private val categoriesWithStatuses: List<CategoryWithStatuses>,
    private val selectedCategoryState: MutableState<String>,
    private val selectedStatusState: MutableState<String>,
    private val stepState: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        selectedCategoryState.value = category

        // Statuses come from the matching CategoryWithStatuses entry, else
        // CategoryConstants.categoryStatusMap, else ["New"]; an empty list from a matching entry
        // is kept and falls to "New" below.
        val statuses = if (categoriesWithStatuses.isNotEmpty()) {
            categoriesWithStatuses.firstOrNull { it.category.name == category }?.statuses?.map { it.name }
                ?: CategoryConstants.categoryStatusMap[category] ?: listOf("New")
        } else {
            CategoryConstants.categoryStatusMap[category] ?: listOf("New")
        }

        val currentStatus = selectedStatusState.value
        // The old status is kept only if the new category also lists it; otherwise the first
        // listed status is used.
        val newDefaultStatus = if (currentStatus in statuses) {
            currentStatus
        } else {
            statuses.firstOrNull() ?: "New"
        }
        selectedStatusState.value = newDefaultStatus

        stepState.intValue = 2
    }
}
