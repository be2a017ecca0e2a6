/*
 * On a status radio click, stores the status, then passes the current category and that status to
 * onApply.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.runtime.MutableState

internal class StatusRadioClickAction(
    private val status: String,
    private val onApply: (String, String) -> Unit,
    private val selectedStatusState: MutableState<String>,
    private val selectedCategoryState: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        selectedStatusState.value = status

        // onApply runs after the state write, so it sees the new status.
        onApply(selectedCategoryState.value, selectedStatusState.value)
    }
}
