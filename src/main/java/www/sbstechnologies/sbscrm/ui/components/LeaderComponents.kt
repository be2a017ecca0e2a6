/*
 * Provides four stateless composable building blocks: a shadowed rounded card, an initials avatar,
 * a selectable pill tag and a filled-or-text button. Colors come from LeaderColors, and for tags
 * from the TagType passed in, so visual changes flow from those objects. Selection state and click
 * handling stay with the caller through the selected flags and onClick lambdas.
 */
package www.sbstechnologies.sbscrm.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import www.sbstechnologies.sbscrm.ui.theme.LeaderColors
import www.sbstechnologies.sbscrm.ui.theme.LeaderTypography

/**
 * LEADER DESIGN SYSTEM COMPONENTS
 * Componentes reutilizables que implementan el diseño Leader
 */

@Composable
fun LeaderCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The shadow and the Surface use the same 16.dp rounded shape, so the shadow follows the
    // rounded corners instead of a square outline.
    Surface(
        modifier = modifier
            .shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(16.dp)
            ),
        shape = RoundedCornerShape(16.dp),
        color = LeaderColors.surface
    ) {
        // Caller content runs in ColumnScope, so its children stack vertically inside a fixed
        // 16.dp inner padding.
        Column(
            modifier = Modifier.padding(16.dp),
            content = content
        )
    }
}

@Composable
fun LeaderAvatar(
    name: String,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(48.dp)
            .background(
                color = LeaderColors.primary,
                shape = CircleShape
            ),
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        // Splits on single spaces, takes the first two pieces, keeps each piece's first character
        // and uppercases the result. For example, "ana maria lopez" gives "AM", and " ana" gives
        // "A" because the empty leading piece has no first character.
        Text(
            text = name.split(" ").take(2).mapNotNull { 
                it.firstOrNull()?.toString() 
            }.joinToString("").uppercase(),
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun LeaderTag(
    type: TagType,
    selected: Boolean = false,
    onClick: () -> Unit = {}
) {
    // RoundedCornerShape(50) means 50 percent, which gives pill ends. When selected, the tag fills
    // with its color at 10% alpha; when not selected, it shows only the 1.dp border in that color.
    Surface(
        onClick = onClick,
        modifier = Modifier.padding(end = 8.dp),
        shape = RoundedCornerShape(50),
        color = if (selected) type.color.copy(alpha = 0.1f) else Color.Transparent,
        border = androidx.compose.foundation.BorderStroke(1.dp, type.color)
    ) {
        Text(
            text = type.label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = type.color,
            style = LeaderTypography.chipText
        )
    }
}

@Composable
fun LeaderButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = true
) {
    // When filled is false, the container is transparent and the text takes the primary color,
    // with no border set.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (filled) LeaderColors.primary else Color.Transparent,
            contentColor = if (filled) Color.White else LeaderColors.primary
        )
    ) {
        Text(
            text = text,
            fontWeight = FontWeight.Bold
        )
    }
}
