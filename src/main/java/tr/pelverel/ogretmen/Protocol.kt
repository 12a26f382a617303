package tr.pelverel.ogretmen

import kotlin.text.Charsets

/** Tahta protokolünün sabitleri. */
object Protocol {
    /** UDP 47801'e yayınlanan keşif sorgusu. */
    val DISCOVERY_QUERY: ByteArray = "PELVEREL-TAHTA?".toByteArray(Charsets.US_ASCII)

    /** Keşif yanıtının başı: ardından port (u16 LE), kimlik (16) ve ad (UTF-8) gelir. */
    val DISCOVERY_REPLY: ByteArray = "PELVEREL-TAHTA!".toByteArray(Charsets.US_ASCII)

    /**
     * Geliştirme ve test ayarı (-Dboard.host=127.0.0.1,127.0.0.2): doluysa keşif yalnız bu adreslere
     * gönderilir ve tahtanın hotspot adresi ilki sayılır.
     */
    val hostSetting: List<String>? = System.getProperty("board.host")
        ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.ifEmpty { null }
}
