/*
 * Draws one row of the status list as a radio button followed by a label. The check mark comes
 * from comparing the status at the given index with the shared selectedStatus state. Tapping the
 * row or the button builds a fresh status action and runs it at once, handing it the apply
 * callback together with the selected status and category states.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import www.sbstechnologies.sbscrm.ui.theme.appAccentPurple
import www.sbstechnologies.sbscrm.ui.theme.AppTextGray
import www.sbstechnologies.sbscrm.ui.theme.AppTextWhite

/** Lazy-list item for the status step. */
class StatusItemContent(
    private val items: List<String>,
    private val onApply: (category: String, status: String) -> Unit,
    private val selectedStatus: MutableState<String>,
    private val selectedCategory: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val status = items[index]
        // Padding follows clickable, so the whole padded row, not only its text, receives taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { StatusRowClickAction(status, onApply, selectedStatus, selectedCategory)() }
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Matching is by string value, so statuses with equal names all show as checked.
            // Reading selectedStatus here makes the row recompose whenever the selection changes.
            RadioButton(
                selected = status == selectedStatus.value,
                onClick = { StatusRadioClickAction(status, onApply, selectedStatus, selectedCategory)() },
                colors = RadioButtonDefaults.colors(
                    selectedColor = appAccentPurple,
                    unselectedColor = AppTextGray,
                ),
            )
            Spacer(Modifier.width(8.dp))
            Text(status, color = AppTextWhite)
        }
    }
}
