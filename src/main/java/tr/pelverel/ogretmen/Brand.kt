/*
 * Keeps the app's brand colors as opaque Compose Color constants, written in ARGB hex form.
 */
package tr.pelverel.ogretmen

import androidx.compose.ui.graphics.Color

// Marka renkleri.
object Brand {
    val Navy = Color(0xFF111827)
    val Blue = Color(0xFF2563EB)
    val BlueDeep = Color(0xFF1E3A8A)
    val BlueLight = Color(0xFF93C5FD)
    val Chalk = Color(0xFFFDE047)
    val Green = Color(0xFF16A34A)
    val Amber = Color(0xFFB45309)
}
