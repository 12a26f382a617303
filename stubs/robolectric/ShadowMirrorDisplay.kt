// Stands in for SurfaceFlinger feeding a VirtualDisplay: Robolectric creates virtual displays
// (ShadowDisplayManagerGlobal) but draws nothing into their surface. While the display lives, this
// shadow draws a frame into its current surface (null = detached: nothing) about 30 times a second.
package tr.pelverel.robolectric

import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IVirtualDisplayCallback
import android.hardware.display.VirtualDisplay
import android.view.Display
import android.view.Surface
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(VirtualDisplay::class)
class ShadowMirrorDisplay {
    @RealObject
    private lateinit var real: VirtualDisplay

    @Implementation
    protected fun __constructor__(global: DisplayManagerGlobal, display: Display, token: IVirtualDisplayCallback, surface: Surface?) {
        Shadow.invokeConstructor(
            VirtualDisplay::class.java, real, from(DisplayManagerGlobal::class.java, global),
            from(Display::class.java, display), from(IVirtualDisplayCallback::class.java, token), from(Surface::class.java, surface),
        )
        thread(isDaemon = true, name = "sanal-ekran") {
            while (real.token != null) {
                real.surface?.let { s -> runCatching { s.unlockCanvasAndPost(s.lockCanvas(null)) } }
                Thread.sleep(33)
            }
        }
    }
}
