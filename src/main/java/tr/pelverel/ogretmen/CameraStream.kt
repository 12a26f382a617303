package tr.pelverel.ogretmen

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.OrientationEventListener
import android.view.SurfaceHolder
import android.view.Surface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Document camera streamed to the board: the back camera (camera2) draws into the preview surface
 * and into a [VideoEncoder] whose packets go to the board as a camera stream.
 *
 * Camera callbacks run on a [HandlerThread]; every callback of an earlier start is ignored once
 * [start], [stopCamera] or [close] moved on (`generation`).
 */
object CameraStream {
    data class Sizes(val preview: Size, val maxZoom: Float, val hasTorch: Boolean)

    sealed interface State {
        data object Closed : State
        data object Opening : State
        data object On : State
        data class Failed(val message: String) : State
    }

    private val _sizes = MutableStateFlow<Sizes?>(null)
    val sizes: StateFlow<Sizes?> = _sizes.asStateFlow()
    private val _state = MutableStateFlow<State>(State.Closed)
    val state: StateFlow<State> = _state.asStateFlow()
    private val _torch = MutableStateFlow(false)
    val torch: StateFlow<Boolean> = _torch.asStateFlow()
    private val _zoom = MutableStateFlow(1f)
    val zoom: StateFlow<Float> = _zoom.asStateFlow()
    private val _frozen = MutableStateFlow(false)
    val frozen: StateFlow<Boolean> = _frozen.asStateFlow()
    private val _rotation = MutableStateFlow(0)
    val rotation: StateFlow<Int> = _rotation.asStateFlow()

    private const val TAG = "CameraStream"
    private const val FPS = 30

    private val lock = Object()
    private var generation = 0
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var request: CaptureRequest.Builder? = null
    private var encoder: VideoEncoder? = null
    /* Tahtaya kamera yapılandırması gitti; kapanırken video durdurma gönderilir. */
    private var live = false

    /* prepare ile seçilen kamera. */
    private var cameraId: String? = null
    private var activeArray: Rect? = null
    private var sensorTurns = 0

    private var orientation: OrientationEventListener? = null
    private var deviceTurns = -1

    /** Kamera ekranını açar (board screen's camera button). */
    fun open() {
        _sizes.value = null   // önceki kameranın boyutlarıyla önizleme açılmasın
        cameraId = null
        _state.value = State.Opening
    }

    /**
     * Picks the back camera and fills [sizes]. Returns false when the phone has no usable camera
     * (none found, or no CAMERA permission); the state then leaves [State.Opening].
     */
    fun prepare(context: Context): Boolean = pick(context).also {
        if (!it) _state.compareAndSet(State.Opening, State.Failed("Bu telefonda kullanılabilir kamera bulunamadı."))
    }

    private fun pick(context: Context): Boolean {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return false
        val manager = context.getSystemService(CameraManager::class.java) ?: return false
        val (id, ch) = try {
            val all = manager.cameraIdList.map { it to manager.getCameraCharacteristics(it) }
            all.firstOrNull { it.second.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK }
                ?: all.firstOrNull() ?: return false
        } catch (e: Exception) {
            Log.w(TAG, "Kamera listesi alınamadı", e)
            return false
        }
        val outputs = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(SurfaceHolder::class.java)
        if (outputs.isNullOrEmpty()) return false
        // En çok 1920×1080'e sığan en büyük boyut; hiçbiri sığmazsa en küçüğü.
        val preview = outputs.filter { maxOf(it.width, it.height) <= 1920 && minOf(it.width, it.height) <= 1080 }
            .maxByOrNull { it.width * it.height } ?: outputs.minBy { it.width * it.height }
        cameraId = id
        activeArray = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        sensorTurns = (ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0) / 90
        _sizes.value = Sizes(
            preview,
            maxOf(1f, ch.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f),
            ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true,
        )
        return true
    }

    /**
     * Opens the camera into [surface] (the preview) and into a new [VideoEncoder] streaming to the
     * board. State turns [State.On] once the capture session is configured.
     */
    @SuppressLint("MissingPermission")
    fun start(context: Context, surface: Surface) {
        val id = cameraId
        val size = _sizes.value?.preview
        val manager = context.getSystemService(CameraManager::class.java)
        val (my, h) = synchronized(lock) {
            if (_state.value == State.Closed) return   // ekran bu arada kapandı
            releaseLocked()
            // Kamera iş parçacığı bir kez açılır; kapanırken bekleyen geri çağrılar kaybolmasın.
            if (thread?.isAlive != true) {
                thread = HandlerThread("belge-kamerasi").also { it.start() }
                handler = Handler(thread!!.looper)
            }
            _state.value = State.Opening
            ++generation to handler!!
        }
        if (id == null || size == null || manager == null) return fail(my, "Kamera açılamadı.")
        h.post {
            try {
                manager.openCamera(id, object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) = onOpened(my, camera, surface, size, h)
                    override fun onDisconnected(camera: CameraDevice) {
                        camera.close()
                        fail(my, "Kamera bağlantısı kesildi. Başka bir uygulama kamerayı kullanıyor olabilir.")
                    }
                    override fun onError(camera: CameraDevice, error: Int) {
                        camera.close()
                        fail(my, "Kamera açılamadı (hata $error). Başka bir uygulama kullanıyor olabilir.")
                    }
                }, h)
            } catch (e: Exception) {
                Log.w(TAG, "openCamera", e)
                fail(my, "Kamera açılamadı. Kamera iznini ve başka bir uygulamanın kullanmadığını denetleyin.")
            }
        }
    }

    /* Kamera iş parçacığında: tahtaya yapılandırma, kodlayıcı ve yakalama oturumu. */
    @Suppress("DEPRECATION")
    private fun onOpened(my: Int, camera: CameraDevice, surface: Surface, size: Size, h: Handler) {
        synchronized(lock) {
            if (my != generation) return camera.close()
            device = camera
            live = true
        }
        BoardConnection.sendVideoConfig(size.width, size.height, camera = true, rotation = _rotation.value)
        try {
            val enc = VideoEncoder(size.width, size.height, FPS, StreamSettings.current.value.bitrateMbps)
            enc.drop = _frozen.value
            synchronized(lock) {
                if (my != generation) return enc.release()
                encoder = enc
            }
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            builder.addTarget(surface)
            builder.addTarget(enc.surface)
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            camera.createCaptureSession(listOf(surface, enc.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    synchronized(lock) {
                        if (my != generation) return s.close()
                        session = s
                        request = builder
                        applyRequest()
                        _state.value = State.On
                    }
                }

                override fun onConfigureFailed(s: CameraCaptureSession) =
                    fail(my, "Kamera görüntüsü başlatılamadı.")
            }, h)
        } catch (e: Exception) {
            Log.w(TAG, "Kamera oturumu", e)
            fail(my, "Kamera görüntüsü başlatılamadı.")
        }
    }

    /* Yeniden deneme yok: kamera ve kodlayıcı bırakılır, hata ekranda gösterilir. */
    private fun fail(my: Int, message: String) {
        val streaming = synchronized(lock) {
            if (my != generation) return
            generation++
            _state.value = State.Failed(message)
            releaseLocked()
        }
        if (streaming) BoardConnection.sendVideoStop()
    }

    /* Fener ve yakınlaştırmayı isteğe yazıp tekrarlanan isteği yeniden verir (kamera iş parçacığında). */
    private fun applyRequest() {
        synchronized(lock) {
            val b = request ?: return
            val s = session ?: return
            b.set(
                CaptureRequest.FLASH_MODE,
                if (_torch.value) CameraMetadata.FLASH_MODE_TORCH else CameraMetadata.FLASH_MODE_OFF,
            )
            val z = _zoom.value
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                b.set(CaptureRequest.CONTROL_ZOOM_RATIO, z)
            } else {
                activeArray?.let { a ->
                    val w = (a.width() / z).toInt()
                    val h = (a.height() / z).toInt()
                    val l = a.left + (a.width() - w) / 2
                    val t = a.top + (a.height() - h) / 2
                    b.set(CaptureRequest.SCALER_CROP_REGION, Rect(l, t, l + w, t + h))
                }
            }
            try {
                s.setRepeatingRequest(b.build(), null, handler)
            } catch (e: Exception) {
                Log.w(TAG, "setRepeatingRequest", e)
            }
        }
    }

    private fun repeatLater() {
        synchronized(lock) { handler }?.post(::applyRequest)
    }

    /* Kamerayı ve kodlayıcıyı bırakır; tahtaya yayın gidiyorduysa true. */
    private fun releaseLocked(): Boolean {
        val streaming = live
        live = false
        runCatching { session?.close() }
        runCatching { device?.close() }
        encoder?.release()
        session = null
        device = null
        request = null
        encoder = null
        return streaming
    }

    /** The preview surface is gone: releases the camera and encoder, the screen stays. */
    fun stopCamera() {
        synchronized(lock) {
            generation++
            releaseLocked()
            if (_state.value == State.On) _state.value = State.Opening
        }
    }

    /**
     * Ends the camera stream (video stop to the board if it was streaming) and leaves the camera
     * screen. Cheap and silent when nothing is open: the connection calls it on every drop.
     */
    fun close() {
        val streaming = synchronized(lock) {
            generation++
            val s = releaseLocked()
            _state.value = State.Closed
            s
        }
        if (streaming) BoardConnection.sendVideoStop()
        _torch.value = false
        _zoom.value = 1f
        _frozen.value = false
    }

    /**
     * After a resumed connection: the board gets the camera config again (current rotation), then
     * a key frame. False when the camera is not streaming.
     */
    fun resendConfig(): Boolean {
        val size = synchronized(lock) { _sizes.value?.preview?.takeIf { live } } ?: return false
        BoardConnection.sendVideoConfig(size.width, size.height, camera = true, rotation = _rotation.value)
        requestKeyFrame()
        return true
    }

    /** The board asked for a key frame (0x92). */
    fun requestKeyFrame() {
        synchronized(lock) { encoder }?.requestKeyFrame()
    }

    /** Zoom factor 1..maxZoom: CONTROL_ZOOM_RATIO on API 30+, else a centred SCALER_CROP_REGION. */
    fun setZoom(value: Float) {
        _zoom.value = value.coerceIn(1f, _sizes.value?.maxZoom ?: 1f)
        repeatLater()
    }

    /** Torch on or off (FLASH_MODE_TORCH). */
    fun setTorch(on: Boolean) {
        _torch.value = on
        repeatLater()
    }

    /** Freezes the picture on the board: packets are dropped; unfreezing asks for a key frame. */
    fun setFrozen(on: Boolean) {
        _frozen.value = on
        synchronized(lock) { encoder }?.drop = on
    }

    /** Turns the board's picture a quarter turn. */
    fun rotate() = setRotation(_rotation.value + 1)

    private fun setRotation(quarters: Int) {
        val q = quarters.mod(4)
        if (q == _rotation.value) return
        _rotation.value = q
        if (_state.value != State.Closed) BoardConnection.sendVideoRotation(q)
    }

    /**
     * Follows the device orientation while the camera screen is shown: the board's rotation turns
     * with the phone (first reading: sensor orientation + device orientation, then by the change).
     */
    fun watchOrientation(context: Context, on: Boolean) {
        orientation?.disable()
        orientation = null
        deviceTurns = -1
        if (!on) return
        orientation = object : OrientationEventListener(context.applicationContext) {
            override fun onOrientationChanged(degrees: Int) {
                if (degrees == ORIENTATION_UNKNOWN) return   // telefon düz duruyor
                val q = (degrees + 45) / 90 % 4
                val old = deviceTurns
                if (q == old) return
                deviceTurns = q
                setRotation(if (old < 0) sensorTurns + q else _rotation.value + q - old)
            }
        }.apply { enable() }
    }
}
