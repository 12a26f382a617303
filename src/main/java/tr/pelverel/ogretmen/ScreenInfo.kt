/*
 * Reads the default display's full pixel size in its current orientation through DisplayManager,
 * so it can be called from any context.
 */
package tr.pelverel.ogretmen

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.Display

object ScreenInfo {
    /** Ekranın gerçek boyutu (piksel, o anki yönde); her bağlamdan okunabilir. */
    fun realSize(context: Context): Pair<Int, Int> {
        val display = context.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
        val p = Point()
        @Suppress("DEPRECATION")
        display.getRealSize(p)
        return p.x to p.y
    }
}
