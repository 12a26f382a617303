package tr.pelverel.ogretmen

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Yansıtma yayınının kalite ayarları; "ayarlar" dosyasında saklanır. */
object StreamSettings {
    data class Values(val fps: Int = 30, val scalePercent: Int = 100, val bitrateMbps: Int = 8)

    val FPS_OPTIONS = listOf(24, 30, 45, 60)

    private val prefs: SharedPreferences
        get() = PelveRelApp.context.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)

    private val _current = MutableStateFlow(
        Values().let { d ->
            Values(
                prefs.getInt("yayin_fps", d.fps),
                prefs.getInt("yayin_olcek", d.scalePercent),
                prefs.getInt("yayin_bit_hizi", d.bitrateMbps),
            )
        },
    )
    val current: StateFlow<Values> = _current.asStateFlow()

    /** Kaydeder; yansıtma sürüyorsa yayın yeni ayarlarla yeniden başlar. */
    fun save(values: Values) {
        _current.value = values
        prefs.edit()
            .putInt("yayin_fps", values.fps)
            .putInt("yayin_olcek", values.scalePercent)
            .putInt("yayin_bit_hizi", values.bitrateMbps)
            .apply()
        MirrorService.instance?.applyStreamSettings()
    }

    /** Ölçeklenmiş boyut; kodlayıcı çift boyut istediği için aşağı doğru çifte yuvarlanır. */
    fun encodeSize(width: Int, height: Int, scalePercent: Int): Pair<Int, Int> =
        (width * scalePercent / 100 and 1.inv()) to (height * scalePercent / 100 and 1.inv())
}
