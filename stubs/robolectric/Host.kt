// Stands in for what the phone gives the app around mirroring, in one place for the tests and the
// start command: the shadows to register, the screen-capture grant, playback-capture sound, and the
// system starting the services the app asks for (Robolectric only records those intents).
package tr.pelverel.robolectric

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.MediaFormat
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

/**
 * Register the shadows with `@Config(shadows = [ShadowEncoderCodec::class, ShadowMirrorDisplay::class,
 * ShadowPlaybackCapture::class, GestureStandIn::class])` (or `shadows=` in robolectric.properties),
 * then call [install] in @Before / before starting: Robolectric resets its codecs and audio source
 * after every test.
 */
object Host {
    private val services = HashMap<Class<out Service>, ServiceController<out Service>>()
    private var startId = 0
    /** The last screen-capture grant handed out by [captureResult]. */
    @Volatile
    var projection: FakeProjection? = null
        private set

    /**
     * Encoder buffers big enough for key frames; sound at real-time pace (silence); the phone's
     * do-not-disturb policy (Robolectric starts with none); no services yet.
     */
    fun install() {
        services.clear()
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java).notificationPolicy =
            NotificationManager.Policy(0, 0, 0)
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) },
        )
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    // 48 kHz, 2 kanal, 16 bit: 192 bayt/ms
                    Thread.sleep((sizeInBytes / 192L).coerceAtLeast(1))
                    return sizeInBytes
                }
            }
        }
    }

    /** The result intent of the screen-capture dialog when the user allows it ([Activity.RESULT_OK]). */
    fun captureResult(): Intent {
        val p = FakeProjection().also { projection = it }
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, p.asBinder()) })
    }

    /** The system ends the projection (e.g. the user's "stop sharing" chip). */
    fun stopProjection() {
        projection?.stop()
    }

    /**
     * Main thread: creates and starts the services asked for since the last call (an already running
     * one gets onStartCommand again) and destroys those that stopped themselves. Returns the running ones.
     */
    fun pumpServices(): List<Service> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, ++startId)
        }
        services.values.removeIf { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        return services.values.map { it.get() }
    }

    /** The phone turns (e.g. "+land"): new qualifiers, and the running services get the new configuration. */
    fun setQualifiers(qualifiers: String) {
        RuntimeEnvironment.setQualifiers(qualifiers)
        services.values.forEach { it.get().onConfigurationChanged(RuntimeEnvironment.getApplication().resources.configuration) }
    }

    /** The accessibility system binds the app's service (the user turned it on in Settings). */
    fun <T : AccessibilityService> bindAccessibility(cls: Class<T>): ServiceController<T> =
        Robolectric.buildService(cls).create().also { services[cls] = it; ReflectionHelpers.callInstanceMethod<Unit>(it.get(), "onServiceConnected") }
}
