// Stands in for what the phone gives the app around mirroring, in one place for the tests and the
// start command: the shadows to register, the screen-capture grant, playback-capture sound.
package tr.pelverel.robolectric

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Register the shadows with `@Config(shadows = [ShadowEncoderCodec::class, ShadowMirrorDisplay::class])`
 * (or `shadows=` in robolectric.properties), then call [install] in @Before / before starting:
 * Robolectric resets its codecs and audio source after every test.
 */
object Host {
    /** The last screen-capture grant handed out by [captureResult]. */
    @Volatile
    var projection: FakeProjection? = null
        private set

    /** Encoder buffers big enough for key frames; sound at real-time pace (silence). */
    fun install() {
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
}
