// Stands in for the system's screen-capture grant: the IMediaProjection token that
// MediaProjectionManager.createScreenCaptureIntent()'s dialog returns in its result intent.
// The app's real MediaProjection / MediaProjectionManager code runs on it; stop() ends the
// projection as the system does (the app's MediaProjection.Callback gets onStop).
package tr.pelverel.robolectric

import android.app.ActivityOptions
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.IBinder

class FakeProjection : IMediaProjection {
    private val binder = Binder().also { it.attachInterface(this, "android.media.projection.IMediaProjection") }
    private val callbacks = mutableListOf<IMediaProjectionCallback>()

    @Volatile
    var stopped = false
        private set

    override fun asBinder(): IBinder = binder
    override fun start(callback: IMediaProjectionCallback) = registerCallback(callback)
    override fun stop() {
        if (stopped) return
        stopped = true
        synchronized(callbacks) { callbacks.toList() }.forEach { it.onStop() }
    }
    override fun canProjectAudio() = true
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) {
        synchronized(callbacks) { callbacks += callback }
    }
    override fun unregisterCallback(callback: IMediaProjectionCallback) {
        synchronized(callbacks) { callbacks -= callback }
    }
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun getTaskId() = -1
    override fun setTaskId(id: Int) {}
    override fun isValid() = !stopped
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}
