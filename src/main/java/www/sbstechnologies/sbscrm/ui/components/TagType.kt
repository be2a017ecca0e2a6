package www.sbstechnologies.sbscrm.ui.components

import androidx.compose.ui.graphics.Color

/** The tags LeaderTag shows: each with its label and the colour of its border and text. */
enum class TagType(val label: String, val color: Color) {
    HOT("Hot", Color(0xFFD32F2F)),
    WARM("Warm", Color(0xFFF57C00)),
    COLD("Cold", Color(0xFF1976D2))
}
