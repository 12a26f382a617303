package tr.pelverel.ogretmen

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityEvent

/**
 * Erişilebilirlik hizmeti. Tahtadan gelen dokunuşları dispatchGesture ile cihazda
 * yeniden oynatır ve gezinme düğmelerini genel eylemlere çevirir.
 *
 * Her gönderim SEGMENT_MS uzunluğunda bir parçadır; süren parmaklar bir sonraki
 * parçada continueStroke ile devam ettirilir.
 */
class TouchService : AccessibilityService() {

    companion object {
        private const val TAG = "TouchService"
        private const val DELAY_MS = 40L
        private const val MAX_FINGERS = 10
        private const val SEGMENT_MS = 16L

        /**
         * Volatile so that a write here is seen by threads that read instance without taking a
         * lock.
         */
        @Volatile
        var instance: TouchService? = null
            private set
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a wake-up that is already
     * scheduled.
     */
    private val tickRunnable = Runnable(::tick)

    /** Dokunma zaman çizelgesi ve parmak durumu (yalnızca ana iş parçacığında). */
    private val playback = TouchPlayback(DELAY_MS)

    /** Önceki parçadan devam edecek, henüz bitmemiş vuruşlar. */
    private val strokes = HashMap<Long, GestureDescription.StrokeDescription>()

    /** Karışık parça (yeni ve süren parmaklar birlikte) reddedilirse bir kez kapatılır. */
    private var mixedAllowed = true

    /** En fazla bir gönderim uçuşta. */
    private var inFlight = false

    /** Eski geri çağrıları ayırt etmek için gönderim sayacı. */
    private var generation = 0

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Set before refresh so that the menu sees the connected service.
        instance = this
        FloatingMenu.refresh()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        FloatingMenu.refresh()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        FloatingMenu.refresh()
        super.onDestroy()
    }

    /** Erişilebilirlik olaylarını gizlilik korumasına iletir. */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event?.let { PrivacyGuard.onEvent(this, it) }
    }
    override fun onInterrupt() {}

    // Ekran değiştiğinde yüzer menü yeniden konumlanır.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        FloatingMenu.onScreenChanged()
    }

    /**
     * Tahtadan gelen dokunuş; konum 0..1 aralığında normalleştirilmiştir.
     * İşleme ana iş parçacığında yapılır.
     */
    fun onBoardTouch(action: Int, finger: Int, nx: Float, ny: Float, boardMs: Long?) {
        // Varış zamanı, olay ana iş parçacığına geçmeden önce alınır.
        val arrival = SystemClock.uptimeMillis()
        main.post { handleTouch(action, finger, nx, ny, boardMs, arrival) }
    }

    /** Gezinme düğmeleri: 1 geri, 2 ana ekran, 3 son uygulamalar. Dokunma kapalıysa yok sayılır. */
    fun onNav(code: Int) {
        main.post {
            if (!Controls.touchEnabled.value) return@post
            val action = when (code) {
                1 -> AccessibilityService.GLOBAL_ACTION_BACK
                2 -> AccessibilityService.GLOBAL_ACTION_HOME
                3 -> AccessibilityService.GLOBAL_ACTION_RECENTS
                else -> return@post
            }
            performGlobalAction(action)
        }
    }

    /** Ana iş parçacığı: dokunuşu ekran koordinatlarına çevirip zaman çizelgesine ekler. */
    private fun handleTouch(action: Int, finger: Int, nx: Float, ny: Float, boardMs: Long?, arrival: Long) {
        // Yansıtma yoksa ya da dokunma kapalıysa bekleyen dokunuşlar atılır.
        if (MirrorService.instance == null || !Controls.touchEnabled.value) {
            playback.clear()
            return
        }
        // Only fingers 0..9 are tracked. Other indexes are dropped without touching playback.
        if (finger !in 0 until MAX_FINGERS) return
        // dispatchGesture için gerçek ekran koordinatları.
        val (scrW, scrH) = ScreenInfo.realSize(this)
        // Clamped to the last pixel. For nx=1.0 and scrW=1080, 1080 becomes 1079.
        val x = (nx * scrW).coerceIn(0f, scrW - 1f)
        val y = (ny * scrH).coerceIn(0f, scrH - 1f)
        playback.add(action, finger, x, y, boardMs, arrival)
        // While a gesture is in flight, its completion callback calls tick.
        if (!inFlight) tick()
    }

    /**
     * Sıradaki parçayı planlar: bekleniyorsa uyanma zamanına kurulur,
     * hazırsa gönderilir.
     */
    private fun tick() {
        // Drops any pending wake-up, so at most one stays scheduled.
        main.removeCallbacks(tickRunnable)
        if (inFlight) return
        val now = SystemClock.uptimeMillis()
        when (val plan = playback.plan(now, SEGMENT_MS, mixedAllowed)) {
            is TouchPlayback.Plan.Idle -> {
                // The wake-up is at least 1 ms ahead. A wake time in the past would make tick run
                // again in the same millisecond.
                plan.wakeAt?.let { main.postAtTime(tickRunnable, maxOf(it, now + 1)) }
            }
            is TouchPlayback.Plan.Segment -> dispatch(plan, now)
        }
    }

    private fun dispatch(plan: TouchPlayback.Plan.Segment, now: Long) {
        val builder = GestureDescription.Builder()
        val next = HashMap<Long, GestureDescription.StrokeDescription>()
        val mixed: Boolean
        try {
            for (stroke in plan.strokes) {
                val path = Path().apply {
                    // An empty points list throws IndexOutOfBoundsException, which the catch below
                    // turns into abort.
                    moveTo(stroke.points[0].x, stroke.points[0].y)
                    for (point in stroke.points.drop(1)) lineTo(point.x, point.y)
                }
                val description = if (stroke.start) {
                    // The stroke continues into the next segment unless the finger has lifted.
                    GestureDescription.StrokeDescription(path, 0L, SEGMENT_MS, !stroke.end)
                } else {
                    // A continuation has to chain from the description sent in the previous
                    // segment. If it is missing, error throws and the segment is abandoned.
                    strokes[stroke.id]?.continueStroke(path, 0L, SEGMENT_MS, !stroke.end)
                        ?: error("vuruş bulunamadı")
                }
                builder.addStroke(description)
                if (!stroke.end) next[stroke.id] = description
            }
            // Recorded for onCancelled, which retries a rejected mixed segment once.
            mixed = plan.strokes.any { it.start } && plan.strokes.any { !it.start }
        } catch (e: RuntimeException) {
            // Parça kurulamadıysa tüm durum sıfırlanır.
            Log.w(TAG, "Dokunma hazırlanamadı: $e")
            abort()
            return
        }
        // Committed only after every stroke has been built, so a failed build never advances the
        // timeline.
        playback.commit(plan, now, SEGMENT_MS)
        // Yalnızca bitmemiş vuruşlar bir sonraki parçada devam ettirilir.
        strokes.clear()
        strokes.putAll(next)
        // abort also increments generation, so callbacks from an earlier or aborted dispatch are
        // ignored.
        val gen = ++generation
        inFlight = true
        // Callbacks run on main, which keeps all state on one thread.
        val accepted = dispatchGesture(builder.build(), object : GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription?) {
                if (gen != generation) return
                inFlight = false
                tick()
            }

            override fun onCancelled(gestureDescription: GestureDescription?) {
                if (gen != generation) return
                inFlight = false
                strokes.clear()
                // The first cancelled mixed segment turns mixing off for good and lowers every
                // finger again. Any later cancel aborts.
                if (mixed && mixedAllowed) {
                    Log.i(TAG, "Süren harekete yeni parmak eklenemiyor; parmaklar birlikte yeniden indirilecek")
                    mixedAllowed = false
                    playback.restartAll()
                    tick()
                } else {
                    abort()
                }
            }
        }, main)
        // A rejected dispatch produces no callback, so inFlight is cleared here.
        if (!accepted) abort()
    }

    private fun abort() {
        generation++
        inFlight = false
        strokes.clear()
        playback.clear()
        main.removeCallbacks(tickRunnable)
    }
}
