// Stands in for the phone's back camera in Robolectric: a camera2 back camera (stream sizes, zoom,
// flash) for ShadowCameraManager, and a capture session that keeps the last repeating request and,
// while it repeats, draws frames into the request's surfaces as a real camera does.
package tr.pelverel.robolectric

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import kotlin.concurrent.thread

@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class CameraStandIn : ShadowCameraCaptureSessionImpl() {
    @Volatile private var frames: Thread? = null

    @Implementation
    public override fun setRepeatingRequest(
        request: CaptureRequest,
        listener: CameraCaptureSession.CaptureCallback?,
        handler: Handler?,
    ): Int {
        lastRequest = request
        frames?.interrupt()
        frames = thread(isDaemon = true, name = "kamera-kareleri") {
            var n = 0
            while (!Thread.currentThread().isInterrupted) {
                for (s in request.targets) runCatching {
                    val c = s.lockCanvas(null)
                    c.drawColor(if (n % 2 == 0) Color.WHITE else Color.GRAY)
                    s.unlockCanvasAndPost(c)
                }
                n++
                try { Thread.sleep(33) } catch (_: InterruptedException) { break }
            }
        }
        // Always 1, unlike camera2, where each call to setRepeatingRequest returns a new unique
        // sequence ID.
        return 1
    }

    @Implementation
    public override fun close() {
        frames?.interrupt()
        super.close()
    }

    companion object {
        /** The last request the camera was asked to repeat. */
        @Volatile var lastRequest: CaptureRequest? = null

        /** Adds back camera "0" (once per test): 1920×1080 among its stream sizes, 4× zoom, a torch. */
        fun install(context: Context) {
            val manager = context.getSystemService(CameraManager::class.java)
            if ("0" in manager.cameraIdList) return
            lastRequest = null
            val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
            val s = Shadow.extract<ShadowCameraCharacteristics>(ch)
            val out = listOf(4032 to 3024, 1920 to 1080, 1280 to 720)
                .map { (w, h) -> StreamConfiguration(0x22, w, h, false) }.toTypedArray()
            s.set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMap(
                    out, arrayOf(), arrayOf(), null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, false,
                ),
            )
            s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4032, 3024))
            Shadow.extract<ShadowCameraManager>(manager).addCamera("0", ch)
        }
    }
}
