/*
 * Shows a round, half-transparent button as an accessibility overlay while mirroring runs, and
 * opens a small control panel next to it when the button is tapped. refresh and onScreenChanged
 * post their work to the main thread. There, update decides from TouchService.instance and
 * MirrorService.running whether to add the button or tear everything down. The button, its layout
 * params, the open menu and the service that owns them are shared singleton fields: removeAll
 * clears them together, and snapToEdge and openMenu return early if any is missing. The button's
 * side and height are kept in the "ayarlar" preferences, so a newly added button reappears where
 * it was last dropped.
 */
package tr.pelverel.ogretmen

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Telefondaki öğretmen kontrolleri: paylaşım sürerken ekrana hafif saydam bir yönetim
 * menüsü düğmesi koyar. Düğmeye dokunulunca küçük bir kontrol menüsü açılır.
 *
 * - Dokunma Açık/Kapalı ve Ses Açık/Kapalı: ilgili kontrolü değiştirir.
 * - Paylaşımı durdur/devam ettir.
 * - Süre seçimi ve sayacı tahtaya gönderme.
 * - Bağlantıyı kes: tahtayla bağlantıyı sonlandırır.
 */
object FloatingMenu {

    private val main = Handler(Looper.getMainLooper())
    /**
     * DURATIONS_MS and DURATION_LABELS are read with the same durationIndex, so both must keep the
     * same length and order.
     */
    private val DURATIONS_MS = longArrayOf(15_000L, 30_000L, 60_000L, 120_000L, 300_000L)
    private val DURATION_LABELS = arrayOf("15 sn", "30 sn", "1 dk", "2 dk", "5 dk")

    /** Menüyü o anki duruma göre ana iş parçacığında günceller. */
    fun refresh() {
        // Posting lets callers on any thread ask for a refresh, because update touches views and
        // window params.
        main.post { update() }
    }

    /** Ekran değişti: açık menüyü kapat, düğmeyi yeni ekranda kenara yasla. */
    fun onScreenChanged() {
        main.post {
            // Does nothing when no button is shown, so a screen change while mirroring is off adds
            // nothing.
            if (bubble == null) return@post
            closeMenu()                 // takılı menü eski boyutlarda kalır; kapat
            snapToEdge(false)           // düğmeyi yeni ekrana oturt
        }
    }

    /**
     * Non-null only after WindowManager.addView succeeded; removeAll sets it back to null.
     */
    private var bubble: BubbleView? = null
    private var bubbleParams: WindowManager.LayoutParams? = null
    private var menu: View? = null
    /**
     * The accessibility service whose WindowManager added the views; removals go through the same
     * one.
     */
    private var service: AccessibilityService? = null
    /**
     * Uptime in ms of the last close; the tap handler ignores a reopen within 300 ms of it.
     */
    private var menuClosedAt = 0L
    /**
     * Lives on the object, so the chosen duration survives menu rebuilds and button re-adds.
     */
    private var durationIndex = 0
    private var snapAnimator: android.animation.ValueAnimator? = null

    private fun update() {
        val s = TouchService.instance
        // If either the service or mirroring is gone, the button and menu are removed and nothing
        // is shown.
        if (s == null || !MirrorService.running.value) {
            removeAll()
            return
        }
        // A different service instance means the views belong to the old one; removeAll drops
        // them, so the next line adds a fresh button through the new service.
        if (service != null && service != s) removeAll()
        service = s
        if (bubble == null) addBubble(s)
        bubble?.paused = MirrorService.manualPaused.value
        bubble?.invalidate()
        // Menü açıkken durum değiştiyse (ör. duraklat düğmesi) açık menüyü yeniden kur.
        if (menu != null) { closeMenu(); openMenu() }
    }

    private fun removeAll() {
        // closeMenu still needs service to reach the WindowManager, so it must run before service
        // is set to null.
        closeMenu()
        snapAnimator?.cancel()
        val wm = service?.getSystemService(WindowManager::class.java)
        bubble?.let { runCatching { wm?.removeView(it) } }
        bubble = null
        bubbleParams = null
        service = null
    }

    /**
     * Truncates toward zero; for example 52 dp at density 2.75 gives 143 px.
     */
    private fun dp(c: Context, v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.resources.displayMetrics).toInt()

    private fun overlayParams(w: Int, h: Int, flags: Int): WindowManager.LayoutParams =
        WindowManager.LayoutParams(
            w, h,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            flags,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START }

    private fun addBubble(s: AccessibilityService) {
        val wm = s.getSystemService(WindowManager::class.java)
        val size = dp(s, 52f)
        val view = BubbleView(s).apply { alpha = 0.5f }
        val p = overlayParams(size, size, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        val prefs = s.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)
        val (sw, sh) = ScreenInfo.realSize(s)
        // Defaults to the right edge. With sw 1080, size 143 and a 16 px margin, x is 921. Height
        // is stored as a fraction of the screen height and clamped so the whole button stays on
        // screen.
        p.x = if (prefs.getBoolean("menu_sagda", true)) sw - size - dp(s, 6f) else dp(s, 6f)
        p.y = (prefs.getFloat("menu_yukseklik", 0.4f) * sh).toInt().coerceIn(0, (sh - size).coerceAtLeast(0))

        // Movement only counts as a drag once it passes the touch slop, so small jitter during a
        // tap still opens the menu.
        val slop = ViewConfiguration.get(s).scaledTouchSlop
        var downRawX = 0f; var downRawY = 0f; var startX = 0; var startY = 0
        var dragging = false
        // The listener returns true for every event, so taps are recognised here at ACTION_UP
        // rather than through a click listener.
        view.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Yeni dokunuşta varsa kenara yaslanma animasyonunu durdur
                    snapAnimator?.cancel()
                    downRawX = ev.rawX; downRawY = ev.rawY
                    startX = p.x; startY = p.y; dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - downRawX; val dy = ev.rawY - downRawY
                    if (!dragging && (kotlin.math.abs(dx) > slop || kotlin.math.abs(dy) > slop)) {
                        dragging = true
                        closeMenu() // sürüklerken menü takılı kalmasın
                    }
                    if (dragging) {
                        // Raw screen coordinates are used because the window itself moves under
                        // the finger, which would shift view-local coordinates.
                        p.x = startX + dx.toInt(); p.y = startY + dy.toInt()
                        runCatching { wm.updateViewLayout(view, p) }
                    }
                }
                // When the menu is open, the touch on the button falls outside the menu window and
                // closes it through ACTION_OUTSIDE before ACTION_UP. The 300 ms check then stops
                // this same tap from reopening it.
                MotionEvent.ACTION_UP -> if (dragging) snapToEdge(true) else {
                    // Menü zaten açıksa aynı butona dokunmak onu kapatsın (toggle);
                    // yeni kapandıysa hemen yeniden açılmasın.
                    if (menu != null) closeMenu()
                    else if (SystemClock.uptimeMillis() - menuClosedAt > 300) openMenu()
                }
            }
            true
        }
        // On failure bubble stays null, so the next update tries to add the button again.
        try { wm.addView(view, p) }
        catch (e: RuntimeException) { Log.w("FloatingMenu", "Menü düğmesi eklenemedi", e); return }
        bubble = view
        bubbleParams = p
    }

    /**
     * Düğmeyi ekranın sağına/soluna yakın kenara çeker. Gezdirme sonrası gittiği tarafa
     * animasyonla yapışır; böylece hiçbir zaman ekranın ortasında durmaz.
     */
    private fun snapToEdge(animate: Boolean) {
        val s = service ?: return
        val view = bubble ?: return
        val p = bubbleParams ?: return
        val wm = s.getSystemService(WindowManager::class.java)
        val (sw, sh) = ScreenInfo.realSize(s)
        val size = p.width
        val margin = dp(s, 6f)
        // After a drag the side is chosen by the button's centre: with sw 1080 and size 143, x 400
        // puts the centre at 471, below 540, so the button snaps left to the margin. After a screen
        // change the old x means nothing on the new width, so the saved side and height place it.
        val prefs = s.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)
        val right = if (animate) p.x + size / 2 > sw / 2 else prefs.getBoolean("menu_sagda", true)
        if (!animate) p.y = (prefs.getFloat("menu_yukseklik", 0.4f) * sh).toInt()
        val targetX = if (right) sw - size - margin else margin
        p.y = p.y.coerceIn(0, (sh - size).coerceAtLeast(0))
        // A drop's side and height fraction are saved before any animation, so the final position
        // is kept even if the animation is cancelled. A screen change keeps them as they were.
        if (animate) prefs.edit()
            .putBoolean("menu_sagda", right)
            .putFloat("menu_yukseklik", if (sh > 0) p.y.toFloat() / sh else 0.4f)
            .apply()
        snapAnimator?.cancel()
        if (!animate) {
            p.x = targetX
            runCatching { wm.updateViewLayout(view, p) }   // y zaten p'ye yazıldı
            return
        }
        val anim = android.animation.ValueAnimator.ofInt(p.x, targetX).apply {
            duration = 180
            addUpdateListener {
                p.x = it.animatedValue as Int
                // Stops writing layouts once this view is no longer the current button, for
                // example after removeAll.
                if (bubble === view) runCatching { wm.updateViewLayout(view, p) }
            }
            start()
        }
        snapAnimator = anim
    }

    private fun closeMenu() {
        val m = menu ?: return
        // Clearing the field first means a second call finds null and returns, and the timestamp
        // is only set when a menu actually closed.
        menu = null
        menuClosedAt = SystemClock.uptimeMillis()
        runCatching { service?.getSystemService(WindowManager::class.java)?.removeView(m) }
    }

    /**
     * Labels and toggle targets are taken from state when the menu is built; update rebuilds an
     * open menu so they reflect later changes.
     */
    private fun openMenu() {
        val s = service ?: return
        val anchor = bubbleParams ?: return
        val wm = s.getSystemService(WindowManager::class.java)
        val p8 = dp(s, 8f)

        val box = LinearLayout(s).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p8, p8, p8, p8)
            background = GradientDrawable().apply {
                setColor(Color.argb(150, 255, 255, 255))
                cornerRadius = dp(s, 20f).toFloat()
                setStroke(dp(s, 1f), Color.argb(120, 255, 255, 255))
            }
        }
        val touchOn = Controls.touchEnabled.value
        val audioOn = Controls.audioEnabled.value
        val paused = MirrorService.manualPaused.value
        box.addView(button(s, if (touchOn) "Dokunma: Açık" else "Dokunma: Kapalı", if (touchOn) GREEN else MUTED) {
            Controls.touch = !touchOn
        })
        box.addView(button(s, if (audioOn) "Ses: Açık" else "Ses: Kapalı", if (audioOn) GREEN else MUTED) {
            Controls.audio = !audioOn
        })
        box.addView(button(s, if (paused) "Paylaşımı devam ettir" else "Paylaşımı durdur", if (paused) GREEN else AMBER) {
            closeMenu()
            if (paused) {
                MirrorService.instance?.manualPaused = false
            } else {
                // Menü kapandıktan kısa süre sonra duraklat.
                main.postDelayed({
                    // The instance is looked up again when the delay fires, so if the service is
                    // gone by then nothing is set.
                    MirrorService.instance?.manualPaused = true
                }, 400)
            }
        })
        // Süre seçimi ve sayaç gönder satırı
        val timerRow = LinearLayout(s).apply { orientation = LinearLayout.HORIZONTAL }
        val durationBtn = pill(s, "Süre: ${DURATION_LABELS[durationIndex]}", BLUE, false).apply {
            setOnClickListener {
                // Cycles through the options and wraps, so index 4 goes back to 0. The label is
                // updated in place without rebuilding the menu.
                durationIndex = (durationIndex + 1) % DURATIONS_MS.size
                text = "Süre: ${DURATION_LABELS[durationIndex]}"
            }
        }
        timerRow.addView(durationBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val sendBtn = pill(s, "Sayacı gönder", BLUE, true).apply {
            setOnClickListener {
                ClassTools.startTimer(DURATIONS_MS[durationIndex])
                android.widget.Toast.makeText(s, "Sayaç tahtada başladı (${DURATION_LABELS[durationIndex]})", android.widget.Toast.LENGTH_SHORT).show()
                closeMenu()
            }
        }
        timerRow.addView(sendBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = p8
        })
        box.addView(timerRow, buttonParams(s))
        box.addView(button(s, "Bağlantıyı kes", RED) {
            closeMenu()
            BoardConnection.disconnect()
        })

        val (sw, sh) = ScreenInfo.realSize(s)
        // 260 dp, capped so the card keeps an 8 dp margin on each side of narrow screens.
        val width = dp(s, 260f).coerceAtMost(sw - p8 * 2)
        // Measured up front so the card's height is known for centring it vertically on the
        // button.
        box.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(sh, View.MeasureSpec.AT_MOST),
        )
        val height = box.measuredHeight

        // Dışarıya dokunulunca menünün kapanabilmesi için dış dokunuşlar izlenir.
        val menuLp = overlayParams(width + dp(s, 10f) * 2, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)

        // Opens toward the screen centre: to the left of a right-edge button and to the right of a
        // left-edge one.
        val onRight = anchor.x + anchor.width / 2 > sw / 2
        val gap = p8
        val pad = dp(s, 10f)            // saydam saran kenar boşluğu (gölge için)
        // The transparent padding is subtracted so the card itself, not the padded window, sits
        // one gap away from the button. Example: x 921, width 715, gap 22, pad 27 gives 157, then
        // clamped so the padded window stays on screen.
        menuLp.x = (if (onRight) anchor.x - width - gap else anchor.x + anchor.width + gap) - pad
        menuLp.x = menuLp.x.coerceIn(0, (sw - width - pad * 2).coerceAtLeast(0))
        menuLp.y = (anchor.y + anchor.height / 2 - height / 2 - pad)
            .coerceIn(0, (sh - height - pad * 2).coerceAtLeast(0))

        // Gölge için kartın etrafına saydam bir çerçeve.
        val wrap = android.widget.FrameLayout(s).apply {
            setPadding(pad, pad, pad, pad)
            clipToPadding = false
        }
        wrap.addView(box)
        // Returning false lets touches inside still reach the buttons; only outside touches close
        // the menu.
        wrap.setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) closeMenu()
            false
        }
        try { wm.addView(wrap, menuLp) } catch (e: RuntimeException) {
            Log.w("FloatingMenu", "Menü açılamadı", e); return
        }
        // Set only after the window was added, so a failed open leaves no stale menu reference.
        menu = wrap
    }

    // --- Düğmeler ---

    private fun ripple(base: Int, shape: GradientDrawable): RippleDrawable {
        // The ripple ink is the base colour at alpha 40, a light tint over the shape.
        val ink = Color.argb(40, Color.red(base), Color.green(base), Color.blue(base))
        return RippleDrawable(ColorStateList.valueOf(ink), shape, null)
    }

    /** Menü satırı butonu: geniş, ortalı, dokununca dalgalanır. */
    private fun button(s: Context, label: String, color: Int, onClick: () -> Unit): TextView =
        pill(s, label, color, true).apply {
            textSize = 16f
            val v = dp(s, 13f); setPadding(dp(s, 12f), v, dp(s, 12f), v)
            layoutParams = buttonParams(s)
            setOnClickListener { onClick() }
        }

    private fun buttonParams(s: Context) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { setMargins(0, dp(s, 4f), 0, dp(s, 4f)) }

    // --- Hap biçimli butonlar (dolu ya da çerçeveli) ---

    private fun pill(s: Context, label: String, color: Int, filled: Boolean): TextView {
        return TextView(s).apply {
            text = label; gravity = Gravity.CENTER; textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(if (filled) Color.WHITE else color)
            val v = dp(s, 11f); setPadding(dp(s, 6f), v, dp(s, 6f), v)
            val rippleBase = if (filled) Color.WHITE else color
            background = ripple(rippleBase, GradientDrawable().apply {
                cornerRadius = dp(s, 24f).toFloat()
                if (filled) {
                    setColor(color)
                } else {
                    setColor(Color.argb(235, 255, 255, 255))
                    setStroke(dp(s, 2f), color)
                }
            })
        }
    }

    /** Saydam yuvarlak düğme: renkli daire + üç yatay çizgili menü simgesi. */
    private class BubbleView(context: Context) : View(context) {
        /**
         * Set by update before invalidate; it picks the fill colour.
         */
        var paused = false
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = Color.WHITE
        }
        // Menü simgesinin çizgileri.
        private val lines = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; strokeCap = Paint.Cap.ROUND
        }

        override fun onDraw(canvas: Canvas) {
            // Assumes a square view: cx is used as both centre coordinates and as the radius.
            val cx = width / 2f
            val d = resources.displayMetrics.density
            fill.color = if (paused) YELLOW else GREEN
            // The fill is inset by 1 dp and the 2 dp ring by 2 dp, so the stroke's outer edge
            // meets the view bound without being clipped.
            canvas.drawCircle(cx, cx, cx - d, fill)
            ring.strokeWidth = 2f * d
            canvas.drawCircle(cx, cx, cx - 2f * d, ring)

            // Üç yatay çizgi
            lines.strokeWidth = 2.6f * d
            // For a 143 px button, cx is 71.5, so each line is about 54 px long and the lines are
            // about 20 px apart.
            val r = cx * 0.38f
            for (i in -1..1) {
                val y = cx + i * cx * 0.28f
                canvas.drawLine(cx - r, y, cx + r, y, lines)
            }
        }
    }

    // Sabit renkler: uygulama/sistem temasından bağımsız.
    private val GREEN = Color.rgb(0x16, 0xa3, 0x4a)
    /**
     * Yellow fill marks the button while sharing is manually paused; green is used otherwise.
     */
    private val YELLOW = Color.rgb(0xea, 0xb3, 0x08)
    private val MUTED = Color.rgb(0x64, 0x74, 0x8b)
    private val RED = Color.rgb(0xdc, 0x26, 0x26)
    private val BLUE = Color.rgb(0x25, 0x63, 0xeb)
    private val AMBER = Color.rgb(0xd9, 0x77, 0x06)
}
