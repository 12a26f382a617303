package tr.pelverel.ogretmen

/** Tahta bağlantısının durumu; yalnız [BoardConnection] yazar. */
sealed class ConnState {
    data object Disconnected : ConnState()
    data class Connecting(val host: String) : ConnState()
    data class Connected(val host: String, val boardName: String, val reconnecting: Boolean = false) : ConnState()
    data class Failed(val message: String, val wrongPin: Boolean = false) : ConnState()
}
