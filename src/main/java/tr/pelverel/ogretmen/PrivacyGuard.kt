package tr.pelverel.ogretmen

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo

/**
 * Bildirim gizliliği: bildirim çekmecesi açıkken ya da yeni bir bildirim geldikten
 * sonra kısa bir süre yansıtmayı duraklatır.
 */
object PrivacyGuard {

    private const val SYSTEM_UI = "com.android.systemui"

    /** Bildirim sonrası yansıtmayı tutma süresi. */
    private const val NOTIFICATION_HOLD_MS = 5_000L

    /** Duraklatılmışken yeniden değerlendirme aralığı. */
    private const val RECHECK_MS = 400L

    private val main = Handler(Looper.getMainLooper())
    private var service: AccessibilityService? = null

    /** Bildirim çekmecesi şu an üstte mi. */
    private var shadeOpen = false

    /** Bu zamana kadar (uptime) yansıtma yeni bildirim yüzünden duraklatılır. */
    private var holdUntil = 0L

    private val recheck = Runnable { evaluate(fromTimer = true) }

    fun onEvent(service: AccessibilityService, event: AccessibilityEvent) {
        // Kept so the timer-driven evaluate can read windows without a new event.
        this.service = service
        // With the privacy switch off or no mirror running, any pause is released and the state
        // cleared.
        if (!active()) {
            reset()
            return
        }

        when (event.eventType) {
            // SystemUI penceresi öne geldiyse çekmece açık sayılır; değilse pencerelere bakılır.
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                // A window result of null (unknown) counts as closed here.
                if (event.packageName == SYSTEM_UI) shadeOpen = true
                else systemUiCovering(service).let { shadeOpen = it ?: false }
            }

            // Yeni bildirim gelmesi = yansıtmayı tut.
            AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED -> onNotification(service, event)

            // Panelin geri kapanması.
            AccessibilityEvent.TYPE_WINDOWS_CHANGED -> {
                // This event only closes the shade. Opening is left to state-change events.
                systemUiCovering(service)?.let { if (!it) shadeOpen = false }
            }
        }
        evaluate(fromTimer = false)
    }

    /** Bekleyen kontrolü iptal eder, yansıtmayı serbest bırakır. */
    fun reset() {
        main.removeCallbacks(recheck)
        shadeOpen = false
        holdUntil = 0
        MirrorService.instance?.setPaused(false)
    }

    private fun active(): Boolean = Controls.privacyEnabled.value && MirrorService.instance != null

    private fun onNotification(service: AccessibilityService, event: AccessibilityEvent) {
        val n = event.parcelableData as? Notification ?: return
        // Kendi bildirimlerimiz ile süren, ön plan servisi ve grup özeti bildirimleri yansıtmayı tutmamalı.
        if (event.packageName == service.packageName) return
        // Ongoing, foreground-service and group-summary notifications do not start a hold.
        if (n.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_FOREGROUND_SERVICE or Notification.FLAG_GROUP_SUMMARY) != 0) return
        if (Dnd.isActive(service)) return

        // Each new notification restarts the hold at 5 s from now rather than adding to it.
        holdUntil = SystemClock.uptimeMillis() + NOTIFICATION_HOLD_MS
    }

    private fun evaluate(fromTimer: Boolean) {
        val service = service
        if (!active() || service == null) {
            reset()
            return
        }

        // Kapanma olayı kaçmış olabilir: zamanlayıcıdan gelindiyse ve çekmece açık
        // sayılıyorsa pencerelere yeniden bakılır.
        if (fromTimer && shadeOpen) {
            // Null (windows unreadable) keeps the previous value.
            systemUiCovering(service)?.let { shadeOpen = it }
        }

        // Uptime is used so wall-clock changes cannot stretch or cut the hold.
        val holding = SystemClock.uptimeMillis() < holdUntil
        val paused = shadeOpen || holding

        MirrorService.instance?.setPaused(paused)
        // Duraklatılmışken düzenli olarak yeniden değerlendir.
        main.removeCallbacks(recheck)
        // At most one recheck is pending. The 400 ms loop stops itself once neither the shade nor
        // the hold applies.
        if (paused) main.postDelayed(recheck, RECHECK_MS)
    }

    /**
     * Sistem paneli ekranı kaplıyor mu? true/false = kesin bilgi; null = bilinmiyor
     * (pencereler okunamadı ya da liste boş). Ekranın üstünden başlayan ve en az
     * %30 yüksekliğindeki bir TYPE_SYSTEM penceresi çekmece sayılır.
     */
    private fun systemUiCovering(service: AccessibilityService): Boolean? {
        val windows = try {
            service.windows
        } catch (e: Exception) {
            return null
        }
        if (windows.isEmpty()) return null
        val screenH = ScreenInfo.realSize(service).second
        val bounds = Rect()
        var found = false
        for (window in windows) {
            if (window.type == AccessibilityWindowInfo.TYPE_SYSTEM) {
                window.getBoundsInScreen(bounds)
                // E.g. with screenH 2400, a window counts when its top is at most 120 px and it is
                // at least 720 px tall.
                if (bounds.top <= screenH * 0.05 && bounds.height() >= screenH * 0.30) {
                    found = true
                    break
                }
            }
        }
        return found
    }
}
