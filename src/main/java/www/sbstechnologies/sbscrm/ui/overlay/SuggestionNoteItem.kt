/*
 * Shows one suggestion as a Material 3 chip in a lazy list item; tapping it adds that suggestion
 * to the note and passes the new text to onNoteChange.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.SuggestionNoteItem(
    items: List<String>,
    index: Int,
    currentNote: String,
    onNoteChange: (String) -> Unit
) {
    // index must be within items, or this lookup throws.
    val suggestion = items[index]
    // Appends the suggestion to the current note
    val onClick = remember(currentNote, suggestion, onNoteChange) {
        {
            // A blank note is replaced outright; otherwise a space joins them, so "Met" plus
            // "Call" gives "Met Call".
            val newText = if (currentNote.isBlank()) suggestion else "$currentNote $suggestion"
            // One replace pass halves space runs only once: "a   b" becomes "a  b".
            onNoteChange(newText.replace("  ", " ").trim())
        }
    }

    SuggestionChip(
        onClick = onClick,
        label = { Text(suggestion) },
        colors = SuggestionChipDefaults.suggestionChipColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            labelColor = MaterialTheme.colorScheme.onSurface
        )
    )
}
