// Stands in for the phone's gesture dispatcher behind AccessibilityService.dispatchGesture: Robolectric's
// shadow only records a gesture; the system also plays it and then calls the result callback, which the
// app waits for before it sends the next segment of a stroke. This shadow completes each dispatched
// gesture once its strokes' time has passed, on the handler the app gave (the main thread otherwise).
package tr.pelverel.robolectric

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService

@Implements(AccessibilityService::class)
class GestureStandIn : ShadowAccessibilityService() {
    @Implementation
    override fun dispatchGesture(
        gesture: GestureDescription,
        callback: AccessibilityService.GestureResultCallback?,
        handler: Handler?,
    ): Boolean {
        if (!super.dispatchGesture(gesture, callback, handler)) return false
        val ms = (0 until gesture.strokeCount).maxOf { gesture.getStroke(it).let { s -> s.startTime + s.duration } }
        (handler ?: Handler(Looper.getMainLooper())).postDelayed({ callback?.onCompleted(gesture) }, ms)
        return true
    }
}
