/*
 * Draws one row of the category list as a radio button followed by a label. The name at the given
 * index is compared with the shared selectedCategory state to decide the check mark. Tapping the
 * row or the button builds a fresh action over the category list and the shared category, status
 * and step states, and runs it at once. Any change that action makes to those states redraws the
 * rows that read them.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.ui.theme.appAccentPurple
import www.sbstechnologies.sbscrm.ui.theme.AppTextGray
import www.sbstechnologies.sbscrm.ui.theme.AppTextWhite

/** Lazy-list item for the category step. */
class CategoryItemContent(
    private val items: List<String>,
    private val categoriesWithStatuses: List<CategoryWithStatuses>,
    private val selectedCategory: MutableState<String>,
    private val selectedStatus: MutableState<String>,
    private val step: MutableIntState,
) {
    /**
     * Called once per list position, and index must lie within items, or the lookup below throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Clickable comes before padding in the modifier chain, so the tap target covers the
        // padded area and not just the content.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { CategoryRowClickAction(category, categoriesWithStatuses, selectedCategory, selectedStatus, step)() }
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Checked when category equals selectedCategory by string value, so duplicate category
            // names would all appear checked. Reading the state here makes the row recompose when
            // the selection changes.
            RadioButton(
                selected = category == selectedCategory.value,
                onClick = { CategoryRadioClickAction(category, categoriesWithStatuses, selectedCategory, selectedStatus, step)() },
                colors = RadioButtonDefaults.colors(
                    selectedColor = appAccentPurple,
                    unselectedColor = AppTextGray,
                ),
            )
            Spacer(Modifier.width(8.dp))
            // The label shows the category string exactly as held in items, with no formatting.
            Text(category, color = AppTextWhite)
        }
    }
}
