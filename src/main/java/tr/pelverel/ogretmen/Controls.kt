package tr.pelverel.ogretmen

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Öğretmenin yansıtma anahtarları: dokunma, ses, gizlilik ve gizlilik gecikmesi. Değerler
 * "ayarlar" dosyasında saklanır; her değişiklik onu okuyan yere bildirilir.
 */
object Controls {
    /** Gecikme açıkken tahtanın görüntüyü tuttuğu süre (ms). */
    private const val PRIVACY_DELAY_MS = 1_000

    private val prefs: SharedPreferences
        get() = PelveRelApp.context.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)

    private val _touch = MutableStateFlow(prefs.getBoolean("dokunma", true))
    val touchEnabled: StateFlow<Boolean> = _touch.asStateFlow()

    private val _audio = MutableStateFlow(prefs.getBoolean("ses", true))
    val audioEnabled: StateFlow<Boolean> = _audio.asStateFlow()

    private val _privacy = MutableStateFlow(prefs.getBoolean("gizlilik", true))
    val privacyEnabled: StateFlow<Boolean> = _privacy.asStateFlow()

    private val _privacyDelay = MutableStateFlow(prefs.getBoolean("gizlilik_gecikme", false))
    val privacyDelay: StateFlow<Boolean> = _privacyDelay.asStateFlow()

    // Aynı JVM adlı setTouch/setAudio fonksiyonlarıyla çakışmasın diye.
    @set:JvmName("assignTouch")
    var touch: Boolean
        get() = _touch.value
        set(value) = setTouch(value)

    @set:JvmName("assignAudio")
    var audio: Boolean
        get() = _audio.value
        set(value) = setAudio(value)

    fun setTouch(enabled: Boolean) {
        _touch.value = enabled
        prefs.edit().putBoolean("dokunma", enabled).apply()
        BoardConnection.sendInputState(enabled)
        FloatingMenu.refresh()
    }

    /** Yansıtma sesi her tamponda bu değere bakar. */
    fun setAudio(enabled: Boolean) {
        _audio.value = enabled
        prefs.edit().putBoolean("ses", enabled).apply()
        FloatingMenu.refresh()
    }

    fun setPrivacy(enabled: Boolean) {
        _privacy.value = enabled
        prefs.edit().putBoolean("gizlilik", enabled).apply()
        if (!enabled) PrivacyGuard.reset()
        BoardConnection.sendPrivacyConfig()
    }

    fun setPrivacyDelay(enabled: Boolean) {
        _privacyDelay.value = enabled
        prefs.edit().putBoolean("gizlilik_gecikme", enabled).apply()
        BoardConnection.sendPrivacyConfig()
    }

    /** Tahtanın görüntüyü geciktireceği süre (ms); gizlilik ya da gecikme kapalıyken 0. */
    fun boardDelayMs(): Int = if (_privacy.value && _privacyDelay.value) PRIVACY_DELAY_MS else 0
}
