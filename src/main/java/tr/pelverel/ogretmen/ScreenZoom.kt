package tr.pelverel.ogretmen

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tahta ekranını yakınlaştırma. Komutlar ZOOM paketiyle (0x39, [işlem u8] + LE değerler) gider;
 * durum yalnız tahtanın bildirdiğinden (0x9F) gelir, kart tahtada olanı gösterir.
 */
object ScreenZoom {
    /** 0x9F: [bayraklar u8: bit0 kalem, bit1 geri alınabilir][yüzde u16 LE][renk u8]. */
    data class State(
        val supported: Boolean = false,
        val percent: Int = 100,
        val pen: Boolean = false,
        val color: Int = 0,
        val canUndo: Boolean = false,
    ) {
        val zoomed get() = percent > 100
    }

    /** Kalem renkleri; sıra numarası tahtaya giden renk kodudur. */
    val COLORS = listOf(0xFFDC2626, 0xFF2563EB, 0xFF16A34A, 0xFF111827)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Tahtanın yakınlaştırma durumunu sorar; destekleyen tahta 0x9F ile yanıtlar. */
    fun query() = send(0)

    fun onState(payload: ByteArray) {
        if (payload.size < 4) return
        val flags = payload[0].toInt()
        val percent = ByteBuffer.wrap(payload, 1, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
        _state.value = State(true, percent, flags and 1 != 0, payload[3].toInt() and 0xFF, flags and 2 != 0)
    }

    fun onDisconnected() {
        _state.value = State()
    }

    /** [cx], [cy]: yakınlaşmanın merkezi, 0..1. */
    fun zoomBy(factor: Float, cx: Float = 0.5f, cy: Float = 0.5f) = send(1, factor, cx, cy)

    fun fit() = send(2)

    /** Görünen alanın kesri olarak kaydırma. */
    fun pan(dx: Float, dy: Float) = send(3, dx, dy)

    fun setPen(on: Boolean) = send(4, byte = if (on) 1 else 0)

    fun setColor(index: Int) = send(5, byte = index)

    fun undo() = send(6)

    fun clear() = send(7)

    private fun send(op: Int, vararg values: Float, byte: Int? = null) {
        val b = ByteBuffer.allocate(1 + values.size * 4 + (if (byte != null) 1 else 0)).order(ByteOrder.LITTLE_ENDIAN)
        b.put(op.toByte())
        values.forEach { b.putFloat(it) }
        byte?.let { b.put(it.toByte()) }
        BoardConnection.sendZoom(b.array())
    }
}
