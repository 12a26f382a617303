package tr.pelverel.ogretmen

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tahtanın açtığı Wi-Fi ağına ("PelveRel-…") doğrudan bağlanır.
 *
 * Android 10 ile gelen WifiNetworkSpecifier kullanılır. Bağlanınca süreç
 * bu ağa bağlanır; bağlantı bırakılınca eski varsayılan ağa döner.
 */
object DirectWifi {
    private const val TAG = "DirectWifi"

    /** Tahtanın doğrudan bağlantıdaki adresi. */
    val BOARD_IP = Protocol.hostSetting?.first() ?: "192.168.137.1"

    /** Tahta ağlarının SSID ön eki; SSID verilmezse bununla başlayanlar seçilebilir. */
    const val SSID_PREFIX = "PelveRel-"

    /**
     * After this many ms without a match the system calls onUnavailable.
     */
    private const val REQUEST_TIMEOUT_MS = 60_000

    sealed interface State {
        data object Idle : State
        data object Joining : State
        data object Joined : State
        data class Failed(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state = _state.asStateFlow()

    /**
     * Non-null while a request is registered; release() treats null as nothing to undo.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Network callbacks arrive off the main thread, so onJoined is posted here.
     */
    private val main = Handler(Looper.getMainLooper())

    val supported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Below API 29 no request is made and onJoined never runs; the Failed message carries the SSID
     * and password for a manual join.
     */
    fun join(ssid: String?, password: String, onJoined: () -> Unit) {
        if (!supported) {
            _state.value = State.Failed(
                "Bu telefon otomatik bağlanmayı desteklemiyor (Android 10 gerekir). " +
                    "Wi-Fi ayarlarından \"${ssid ?: SSID_PREFIX + "…"}\" ağına bağlanın, " +
                    "şifre: $password",
            )
            return
        }
        joinQ(ssid, password, onJoined)
    }

    @Suppress("NewApi") // supported kontrolü join'de yapılıyor
    private fun joinQ(ssid: String?, password: String, onJoined: () -> Unit) {
        // Drops any earlier request and process binding, so one callback is registered at a time.
        release()

        val cm = PelveRelApp.context.getSystemService(ConnectivityManager::class.java)
        val builder = WifiNetworkSpecifier.Builder()
        // Exact SSID if given, otherwise any SSID starting with SSID_PREFIX.
        if (ssid != null) builder.setSsid(ssid)
        else builder.setSsidPattern(PatternMatcher(SSID_PREFIX, PatternMatcher.PATTERN_PREFIX))
        builder.setWpa2Passphrase(password)
        val specifier = builder.build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // Tahtanın ağından internet beklenmez.
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        val cb = object : ConnectivityManager.NetworkCallback() {
            // onAvailable can fire again after onLost while the request stays registered.
            private var joinedOnce = false

            override fun onAvailable(network: Network) {
                // Sürecin bağlantıları tahtanın ağından çıksın.
                cm.bindProcessToNetwork(network)
                _state.value = State.Joined
                if (joinedOnce) {
                    // Ağ geri geldi; onJoined yalnızca ilk bağlantıda çağrılır.
                    Log.i(TAG, "Tahtanın Wi-Fi ağı geri geldi")
                    return
                }
                joinedOnce = true
                Log.i(TAG, "Tahtanın Wi-Fi ağına bağlanıldı")
                // onJoined ana iş parçacığında çağrılır.
                main.post { onJoined() }
            }

            override fun onUnavailable() {
                // İstek REQUEST_TIMEOUT_MS içinde karşılanamadı.
                callback = null
                _state.value = State.Failed(
                    "Tahtanın Wi-Fi ağı bulunamadı. Tahtada \"Doğrudan Wi-Fi\" açık mı?",
                )
            }

            override fun onLost(network: Network) {
                // Ağ koptu: süreç bağı kaldırılır, bağlıysa Idle'a dönülür.
                cm.bindProcessToNetwork(null)
                // Only Joined drops to Idle; Joining and Failed are kept.
                if (_state.value == State.Joined) _state.value = State.Idle
            }
        }

        // Stored before requestNetwork so a release() during the wait can unregister it.
        callback = cb
        _state.value = State.Joining
        cm.requestNetwork(request, cb, REQUEST_TIMEOUT_MS)
    }

    /** Bağlantıyı bırakır ve süreci eski varsayılan ağa döndürür. */
    fun release() {
        // With no request this returns at once, so a second call does nothing.
        val cb = callback ?: return
        callback = null
        val cm = PelveRelApp.context.getSystemService(ConnectivityManager::class.java)
        // Unbinding first sends traffic back to the default network even if unregistering throws.
        cm.bindProcessToNetwork(null)
        try {
            cm.unregisterNetworkCallback(cb)
        } catch (_: IllegalArgumentException) {
            // Geri çağırma zaten kaldırılmış.
        }
        // A Failed message is kept for the UI; only Joining and Joined go to Idle.
        if (_state.value != State.Idle && _state.value !is State.Failed) {
            _state.value = State.Idle
        }
    }

    /** Failed durumundaysa Idle'a döner. */
    fun clearError() {
        if (_state.value is State.Failed) _state.value = State.Idle
    }
}
