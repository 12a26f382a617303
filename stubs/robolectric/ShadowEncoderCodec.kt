// Stands in for the phone's hardware H.264 encoder behind MediaCodec: Robolectric's ShadowMediaCodec
// moves buffers but has no input surface. This shadow gives the codec one (a Surface over a
// SurfaceTexture) and, for every frame drawn into it (lockCanvas + unlockCanvasAndPost, as the
// VirtualDisplay stand-in and a camera stand-in do), queues an Annex-B-like output buffer through
// ShadowMediaCodec's own synchronous path: codec config first, then a key frame (also on
// PARAMETER_KEY_REQUEST_SYNC_FRAME and every 60th frame), otherwise delta frames.
package tr.pelverel.robolectric

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class ShadowEncoderCodec : ShadowMediaCodec() {
    private var frames: HandlerThread? = null
    private var configSent = false
    private var count = 0

    /** Set by a sync-frame request; the next frame is a key frame. */
    @Volatile
    var keyWanted = true

    @Implementation
    protected fun createInputSurface(): Surface {
        val t = HandlerThread("kodlayici-kareleri").apply { start() }
        frames = t
        val texture = SurfaceTexture(0)
        texture.setOnFrameAvailableListener({ frame() }, Handler(t.looper))
        return Surface(texture)
    }

    @Implementation
    protected fun setParameters(keys: Array<String>?, values: Array<Any>?) {
        if (keys?.contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME) == true) keyWanted = true
    }

    @Implementation
    protected fun native_release() {
        frames?.quit()
        frames = null
    }

    @Synchronized
    private fun frame() {
        if (frames == null) return
        if (!configSent) configSent = emit(MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0x67, 24)
        val key = keyWanted || count % 60 == 0
        if (key) {
            if (emit(MediaCodec.BUFFER_FLAG_KEY_FRAME, 0x65, 4096)) keyWanted = false
        } else {
            emit(0, 0x41, 1024)
        }
        count++
    }

    /** Queues one NAL-unit-like buffer; false when the app has not given a buffer back yet. */
    private fun emit(flags: Int, nal: Int, size: Int): Boolean {
        val i = native_dequeueInputBuffer(0)
        if (i < 0) return false
        val b = getBuffer(true, i) ?: return false
        b.clear()
        b.put(byteArrayOf(0, 0, 0, 1, nal.toByte()))
        b.put(ByteArray(minOf(size, b.remaining())) { it.toByte() })
        native_queueInputBuffer(i, 0, b.position(), System.nanoTime() / 1000, flags)
        return true
    }
}
