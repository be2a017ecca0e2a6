/*
 * Defines the app's light and dark Material colour schemes and exposes some of their roles as
 * composable colour getters. CRMCallTheme picks a scheme from darkTheme, which defaults to the
 * system setting. Every getter here reads MaterialTheme.colorScheme, so it returns the colour from
 * whichever scheme the nearest CRMCallTheme supplies.
 */
package www.sbstechnologies.sbscrm.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The accent of selections (radio buttons) in both schemes. */
val appAccentPurple = Color(0xFF7C4DFF)

/**
 * Any role not set here keeps the Material 3 default that lightColorScheme or darkColorScheme
 * supplies.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1E63D6),
    secondary = appAccentPurple,
    background = Color(0xFFF7F8FA),
    surface = Color.White,
    onSurface = Color(0xFF1B1C1F),
    onSurfaceVariant = Color(0xFF5B5F66)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF8AB4F8),
    secondary = appAccentPurple,
    background = Color(0xFF121316),
    surface = Color(0xFF1E1F24),
    onSurface = Color(0xFFF1F1F4),
    onSurfaceVariant = Color(0xFFB4B8C0)
)

/** Text on the app's surfaces: light on the dark scheme, dark on the light one. */
val AppTextWhite: Color
    /**
     * ReadOnlyComposable is valid here because the getter only reads the theme's composition local
     * and writes nothing.
     */
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurface

val AppTextGray: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant

val AppDarkSurface: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surface

object LeaderColors {
    val surface: Color
        @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surface
    val primary: Color
        @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.primary
}

object LeaderTypography {
    /**
     * This is a fixed style, not read from the theme, so chips use the same size and weight in
     * both schemes.
     */
    val chipText = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium)
}

@Composable
fun CRMCallTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
