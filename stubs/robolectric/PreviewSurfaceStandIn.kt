// Stands in for the surface of a SurfaceView (the camera preview) in Robolectric: its holder has a
// real Surface (on a SurfaceTexture) and tells its callbacks surfaceCreated once the view is attached.
package tr.pelverel.robolectric

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class PreviewSurfaceStandIn : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val surface = Surface(SurfaceTexture(0))
        override fun getSurface() = surface
    }

    @Implementation
    public override fun getHolder(): SurfaceHolder = holder

    @Implementation
    public override fun onAttachedToWindow() {
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }
}
