/*
 * Sets the app's Material 3 look: a light and a dark color scheme, one shared set of corner
 * shapes, and a theme wrapper that picks a scheme and paints a full-size background. A second
 * composable draws the app's drawable mark with corners rounded in proportion to its size. Screens
 * are wrapped in AppTheme, so MaterialTheme.colorScheme and MaterialTheme.shapes inside them
 * resolve to these values.
 */
package tr.pelverel.ogretmen

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * All surface container tones are white, so cards and sheets at any container level show the same
 * tone, while background and surface share one tinted color.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF1D4ED8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE6FF),
    onPrimaryContainer = Color(0xFF0B1F55),
    secondary = Color(0xFF854D0E),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE0E7FF),
    onSecondaryContainer = Color(0xFF1E1B4B),
    tertiary = Color(0xFF0F766E),
    tertiaryContainer = Color(0xFFCCFBF1),
    onTertiaryContainer = Color(0xFF042F2E),
    background = Color(0xFFF4F6FB),
    onBackground = Color(0xFF111827),
    surface = Color(0xFFF4F6FB),
    onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFE6EBF3),
    onSurfaceVariant = Color(0xFF475569),
    error = Color(0xFFB91C1C),
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7F1D1D),
    outline = Color(0xFF94A3B8),
    outlineVariant = Color(0xFFE2E8F0),
    surfaceContainer = Color(0xFFFFFFFF),
    surfaceContainerHigh = Color(0xFFFFFFFF),
    surfaceContainerHighest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFFFFFFF),
    surfaceContainerLowest = Color.White
)

/**
 * Unlike Light, the container tones step up: Lowest and Low share one tone, default and High share
 * another, and Highest uses a third.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF93B4FF),
    onPrimary = Color(0xFF0B1F55),
    primaryContainer = Color(0xFF1E3A8A),
    onPrimaryContainer = Color(0xFFDCE6FF),
    secondary = Color(0xFFFDE047),
    onSecondary = Color(0xFF422006),
    secondaryContainer = Color(0xFF1E2A4A),
    onSecondaryContainer = Color(0xFFDCE6FF),
    tertiary = Color(0xFF5EEAD4),
    tertiaryContainer = Color(0xFF134E4A),
    onTertiaryContainer = Color(0xFFCCFBF1),
    background = Color(0xFF0B1120),
    onBackground = Color(0xFFF1F5F9),
    surface = Color(0xFF0B1120),
    onSurface = Color(0xFFF1F5F9),
    surfaceVariant = Color(0xFF1F2937),
    onSurfaceVariant = Color(0xFF9CA3AF),
    error = Color(0xFFF87171),
    errorContainer = Color(0xFF450A0A),
    onErrorContainer = Color(0xFFFEE2E2),
    outline = Color(0xFF64748B),
    outlineVariant = Color(0xFF263244),
    surfaceContainer = Color(0xFF151E2E),
    surfaceContainerHigh = Color(0xFF151E2E),
    surfaceContainerHighest = Color(0xFF1B2537),
    surfaceContainerLow = Color(0xFF111827),
    surfaceContainerLowest = Color(0xFF111827)
)

/**
 * Corner radii grow with shape size, from 6 dp to 28 dp, and components read them through
 * MaterialTheme.shapes.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/**
 * dark defaults to the system setting at composition, and a caller can force either scheme by
 * passing it.
 */
@Composable
fun AppTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (dark) Dark else Light, shapes = AppShapes) {
        // MaterialTheme.colorScheme is read inside MaterialTheme's content, so it already resolves
        // to the scheme chosen above; the Surface also gives content the matching content color.
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { content() }
    }
}

@Composable
fun AppMark(size: Dp, modifier: Modifier = Modifier) {
    // Size is applied before the clip, so the radius fits the sized bounds; the radius is 12
    // percent of size, so 40.dp gives 4.8.dp corners. A null contentDescription leaves the image
    // out of accessibility announcements.
    Image(
        painter = painterResource(R.drawable.marka),
        contentDescription = null,
        modifier = modifier.size(size).clip(RoundedCornerShape(size * 0.12f))
    )
}
