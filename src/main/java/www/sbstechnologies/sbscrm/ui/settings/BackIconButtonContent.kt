/*
 * Wraps a back-arrow icon button as a callable composable; tapping it runs the onBack function
 * given at construction, and "Back" is its accessibility label.
 */
package www.sbstechnologies.sbscrm.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class BackIconButtonContent(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
    }
}
