package tr.pelverel.ogretmen

/** Eşleşmiş bir tahta. */
data class PairedBoard(
    val id: String,
    val name: String,
    val phoneId: ByteArray,
    val secret: ByteArray,
    val hosts: List<String>,
    val port: Int,
    val ssid: String,
    val wifiPassword: String,
)
