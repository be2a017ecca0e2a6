/*
 * Shows a settings row whose click only sets a shared boolean State to true; whatever reads that
 * State to show a dialog or delete data lives outside this class.
 */
package www.sbstechnologies.sbscrm.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Settings row that opens the "Clear All Data" confirmation dialog. */
class ClearDataAction(
    private val showClearDataDialog: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // remember keeps the same click lambda across recompositions, so the row is not handed a
        // new one each time.
        SettingsAction(
            icon = Icons.Default.DeleteForever,
            title = "Clear All Data",
            subtitle = "Delete all leads and history",
            onClick = remember { { showClearDataDialog.value = true } }
        )
    }
}
