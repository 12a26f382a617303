/*
 * Captures the phone screen, and on API 29+ also its playback audio, through a MediaProjection
 * token and streams them to the board. onStartCommand turns the permission result into a
 * projection and queues startVideo on a single worker thread. startVideo builds a VideoEncoder,
 * creates or resizes the virtual display, and attaches the display to the encoder. Manual and
 * privacy pauses combine into pauseCode. Each change is sent to the board and reapplied by attach
 * on the worker. requestStop runs once: it queues the release work on the worker, shuts the worker
 * down, then stops the service on the main thread.
 */
package tr.pelverel.ogretmen

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Telefonun ekranını ve sesini tahtaya yansıtan ön plan servisi (mediaProjection).
 *
 * Görüntü: MediaProjection → VirtualDisplay → [VideoEncoder] → tahta. Ses (API 29+, mikrofon izniyle):
 * oynatma yakalama → AudioRecord → [BoardConnection.sendAudio]; izin yoksa sessiz yansıtılır.
 * Kodlayıcı işleri ağ yazımı içerdiği için tek bir arka plan iş parçacığında yapılır.
 */
class MirrorService : Service() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread keeps encoder and display changes in order. display is only touched inside
     * tasks on this executor.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set once by requestStop. After that, pause changes, new work and new starts are all ignored.
     */
    private val stopping = AtomicBoolean(false)

    @Volatile
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    /**
     * encoder is volatile because requestKeyFrame reads it from outside the worker.
     */
    @Volatile
    private var encoder: VideoEncoder? = null
    @Volatile
    private var audio: AudioRecord? = null
    /**
     * privacyPaused is read by the audio thread through paused, so writes must be visible to it.
     */
    @Volatile
    private var privacyPaused = false
    /**
     * Remembers the last orientation, so onConfigurationChanged rebuilds the stream only on an
     * actual rotation.
     */
    private var orientation = Configuration.ORIENTATION_UNDEFINED

    private val projectionCallback = object : MediaProjection.Callback() {
        // Sistem yakalamayı bitirdi (ör. kullanıcı paylaşımı durdurdu).
        override fun onStop() = requestStop()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Elle duraklatma (yüzen menü, yansıtma kartı). */
    @Volatile
    var manualPaused: Boolean = false
        set(value) {
            // Setting the same value does nothing. A real change is mirrored into the companion
            // flow for the UI and then sent to the board.
            if (field == value) return
            field = value
            _manualPaused.value = value
            onPauseChanged()
        }

    val paused: Boolean get() = pauseCode != 0

    /** Tahtaya bildirilen kod: bit0 elle, bit1 gizlilik; 0 = oynatılıyor. */
    val pauseCode: Int get() = (if (manualPaused) 1 else 0) or (if (privacyPaused) 2 else 0)

    /** Gizlilik duraklatması ([PrivacyGuard]). */
    fun setPaused(privacy: Boolean) {
        // A repeated privacy state is ignored, so PrivacyGuard can call this often without sending
        // duplicate pause messages.
        if (privacyPaused == privacy) return
        privacyPaused = privacy
        onPauseChanged()
    }

    private fun onPauseChanged() {
        // Once stopping has begun, pause changes are dropped so no new messages or worker tasks
        // follow the stop.
        if (stopping.get()) return
        // The timestamp is in microseconds, derived from the monotonic nanoTime clock.
        BoardConnection.sendPause(pauseCode, System.nanoTime() / 1000)
        work { attach() }
        FloatingMenu.refresh()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = notification()
        if (SDK_INT >= VERSION_CODES.Q) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        else startForeground(ID, n)
        // This early return comes after startForeground, so a repeated start command is still
        // answered. It does not create a second projection.
        if (projection != null || stopping.get()) return START_NOT_STICKY   // zaten yansıtıyor
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        val p = data?.let {
            // A missing result code defaults to 0. A missing data intent leaves p null.
            getSystemService(MediaProjectionManager::class.java).getMediaProjection(intent.getIntExtra(EXTRA_CODE, 0), it)
        }
        // Without a projection, the service stops right after entering the foreground.
        if (p == null) {
            Log.w(TAG, "Ekran yakalama izni alınamadı")
            stopSelf()
            return START_NOT_STICKY
        }
        projection = p
        p.registerCallback(projectionCallback, main)
        orientation = resources.configuration.orientation
        instance = this
        _running.value = true
        // Video setup runs on the worker. Audio starts on this thread and has its own reader
        // thread.
        work { startVideo() }
        startAudio(p)
        Dnd.enable(this)
        FloatingMenu.refresh()
        return START_NOT_STICKY
    }

    /** Tahta yeni anahtar kare istedi (0x92). */
    fun requestKeyFrame() {
        encoder?.requestKeyFrame()
    }

    /** Kodlayıcıyı kayıtlı ayarlarla yeniden kurar; tahta yeni boyutu alır. */
    fun applyStreamSettings() {
        // Without a projection this does nothing. Otherwise startVideo replaces the encoder, so
        // new settings or a new screen size reach the board.
        if (projection != null) work { startVideo() }
    }

    // Telefon dönünce tahta yeni boyutu alsın.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Other configuration changes are ignored. A portrait-to-landscape turn swaps the real
        // width and height, which changes the encode size.
        if (newConfig.orientation == orientation) return
        orientation = newConfig.orientation
        applyStreamSettings()
    }

    /** Yansıtmayı bitirir (tahtanın isteği, bağlantının kesilmesi, kamera ekranı, sistem). */
    fun requestStop() {
        // compareAndSet lets only the first caller through. The projection's own onStop, a board
        // request and onDestroy can therefore all call this safely.
        if (!stopping.compareAndSet(false, true)) return
        if (instance === this) instance = null
        _running.value = false
        _manualPaused.value = false
        // stop can throw if recording never started, so it is wrapped. Nulling audio also ends the
        // reader loop, which releases the record itself.
        audio?.let { runCatching { it.stop() } }
        audio = null
        // Release runs on the worker, after any startVideo or attach that is already queued, so
        // those tasks never see a half-released encoder.
        worker.execute {
            display?.release()
            display = null
            encoder?.release()
            encoder = null
            BoardConnection.sendVideoStop()
            projection?.run {
                unregisterCallback(projectionCallback)
                stop()
            }
        }
        // shutdown still runs the queued release task but rejects new ones. work also checks
        // stopping and catches any rejection.
        worker.shutdown()
        // Notification, menu and service teardown are posted to the main thread, since requestStop
        // can be called from other threads.
        main.post {
            PrivacyGuard.reset()
            Dnd.disable(this)
            FloatingMenu.refresh()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        // If stopping has already begun, requestStop returns at its compareAndSet check.
        if (projection != null) requestStop()
        super.onDestroy()
    }

    private fun work(block: () -> Unit) {
        // runCatching absorbs the rejection from an executor that has already been shut down.
        if (!stopping.get()) runCatching { worker.execute(block) }
    }

    /** Arka plan: tahtaya boyutu bildirir, kodlayıcıyı kurar ve sanal ekranı ona bağlar. */
    private fun startVideo() {
        val p = projection ?: return
        val s = StreamSettings.current.value
        // The encode size is derived from the real screen size in the current orientation and the
        // saved scale percent.
        val (sw, sh) = ScreenInfo.realSize(this)
        val (w, h) = StreamSettings.encodeSize(sw, sh, s.scalePercent)
        val dpi = resources.displayMetrics.densityDpi
        // The display is detached before the old encoder is released, so it no longer draws into
        // that encoder's surface.
        display?.surface = null
        encoder?.release()
        // The new size is sent to the board before the new encoder is built.
        BoardConnection.sendVideoConfig(w, h)
        encoder = VideoEncoder(w, h, s.fps, s.bitrateMbps)
        // Bir izinle yalnız bir sanal ekran kurulabilir; sonrakilerde boyutu değişir.
        val d = display
        if (d != null) d.resize(w, h, dpi)
        else display = p.createVirtualDisplay("PelveRel", w, h, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, null)
        attach()
    }

    /** Arka plan: duraklatılmışken görüntü kodlayıcıya gitmez; devamda anahtar kare istenir. */
    private fun attach() {
        // Before the first startVideo there is no encoder. The pause state is applied by the
        // attach call at the end of startVideo.
        val enc = encoder ?: return
        enc.drop = paused
        display?.surface = if (paused) null else enc.surface
    }

    private fun startAudio(p: MediaProjection) {
        // Below API 29 or without RECORD_AUDIO, audio stays null and only video is mirrored.
        if (SDK_INT < VERSION_CODES.Q || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
        val record = try {
            val config = AudioPlaybackCaptureConfiguration.Builder(p)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            val format = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(BoardConnection.AUDIO_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build()
            // build can throw for an unsupported format or a refused capture. The catch then
            // leaves mirroring silent.
            AudioRecord.Builder().setAudioPlaybackCaptureConfig(config).setAudioFormat(format).build()
        } catch (e: Exception) {
            Log.w(TAG, "Ses yakalanamıyor; sessiz yansıtılıyor", e)
            return
        }
        audio = record
        thread(isDaemon = true, name = "yansitma-sesi") {
            // 20 ms'lik parçalar: 48 kHz × 2 kanal × 2 bayt / 50
            val buf = ByteArray(BoardConnection.AUDIO_RATE / 50 * BoardConnection.AUDIO_CHANNELS * 2)
            runCatching { record.startRecording() }
            // The loop runs until requestStop nulls audio. Release happens on this thread after
            // the loop ends.
            while (audio === record) {
                val n = record.read(buf, 0, buf.size)
                // A negative read is an error code and ends the loop.
                if (n < 0) break
                // While audio is switched off or mirroring is paused, buffers are still read but
                // discarded, so the capture keeps being drained.
                if (n > 0 && Controls.audioEnabled.value && !paused) BoardConnection.sendAudio(buf, n)
            }
            record.release()
        }
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Ekran yansıtma", NotificationManager.IMPORTANCE_LOW),
        )
        val open = PendingIntent.getActivity(
            this, 12, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("Ekran tahtaya yansıtılıyor")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "MirrorService"
        private const val ID = 3
        private const val CHANNEL_ID = "yansitma"
        private const val EXTRA_CODE = "sonuc_kodu"
        private const val EXTRA_DATA = "izin"

        /**
         * instance is set only after a projection is obtained and cleared when stopping starts, so
         * callers never reach a service that is still starting or already stopping.
         */
        @Volatile
        var instance: MirrorService? = null
            private set
        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running.asStateFlow()
        private val _manualPaused = MutableStateFlow(false)
        val manualPaused: StateFlow<Boolean> = _manualPaused.asStateFlow()

        /** Ekran yakalama izninin sonucuyla yansıtmayı başlatır. */
        fun start(context: Context, resultCode: Int, data: Intent) {
            context.startForegroundService(
                Intent(context, MirrorService::class.java).putExtra(EXTRA_CODE, resultCode).putExtra(EXTRA_DATA, data),
            )
        }
    }
}
