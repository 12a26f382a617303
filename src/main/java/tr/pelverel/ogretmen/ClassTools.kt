package tr.pelverel.ogretmen

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

// Dersin anlık araçları — şu an: sınıf kronometresi.
//
// Tahtaya giden kronometre bir TOOL paketidir (kind=1).
object ClassTools {

    data class Timer(
        val totalMs: Long,        // toplam süre
        val endAt: Long?,         // çalışıyorsa biteceği an (epoch ms), durmuşsa null
        val remainingMs: Long     // durmuşsa kalan (donmuş); çalışıyorsa son ayarlanan kalan
    ) {
        val running get() = endAt != null

        fun leftMs(now: Long): Long =
            if (endAt != null) (endAt - now).coerceAtLeast(0L) else remainingMs

        fun done(now: Long) = leftMs(now) == 0L
    }

    private val _timer = MutableStateFlow<Timer?>(null)
    val timer = _timer.asStateFlow()

    fun startTimer(totalMs: Long) {
        _timer.value = Timer(totalMs, System.currentTimeMillis() + totalMs, totalMs)
        sendTimer()
    }

    fun pauseTimer() {
        val t = _timer.value ?: return
        if (!t.running) return
        _timer.value = Timer(t.totalMs, null, t.leftMs(System.currentTimeMillis()))
        sendTimer()
    }

    fun resumeTimer() {
        val t = _timer.value ?: return
        // A paused timer with nothing left cannot resume. addMinute restarts it instead.
        if (t.running || t.remainingMs == 0L) return
        _timer.value = Timer(t.totalMs, System.currentTimeMillis() + t.remainingMs, t.remainingMs)
        sendTimer()
    }

    /** “1 dk ekle”: kalana bir dakika eklenir; bitmiş sayaç yeniden başlar. */
    fun addMinute() {
        val t = _timer.value ?: return
        val now = System.currentTimeMillis()
        val left = t.leftMs(now) + 60_000L
        // The total grows if the new remainder exceeds it. For example, 60 000 total with 30 000
        // left gives 90 000 for both.
        val total = maxOf(t.totalMs, left)
        // A done timer, even a paused one, starts running again.
        _timer.value = if (t.running || t.done(now)) {
            Timer(total, now + left, left)  // çalışıyorsa sürer; bitmişse yeniden başlar
        } else {
            Timer(total, null, left)     // durmuştan ekle → duraklamış kalır
        }
        sendTimer()
    }

    fun stopTimer() {
        _timer.value = null
        sendTimer()
    }

    // Sayaç durumunu tahtaya gönderir (little-endian): kind, toplam, kalan, bayraklar.
    private fun sendTimer() {
        val t = _timer.value
        val now = System.currentTimeMillis()
        // The packet is 10 bytes: 1 for kind, 4 for total, 4 for remaining and 1 for flags.
        val p = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
        p.put(1.toByte())                          // kind: kronometre
        // Sayaç yoksa toplam ve kalan sıfır gönderilir.
        p.putInt((t?.totalMs ?: 0L).toInt())      // toplam (ms)
        p.putInt((t?.leftMs(now) ?: 0L).toInt())  // kalan
        p.put((if (t == null || !t.running) 0 else 1).toByte()) // flags bit0: çalışıyor
        BoardConnection.sendTool(p.array())
    }

    /** Tahtada bir araç ekranı kapandı; kronometreyse sayacı da kaldır. */
    fun onBoardClosed(kind: Int) {
        // Only the local state is cleared here. No packet is sent back to the board.
        if (kind == 1) _timer.value = null
    }

    /** Bağlantı koptu: kronometreyi de kaldır. */
    fun onDisconnected() {
        _timer.value = null
    }
}
