/*
 * Keeps the paired boards in memory as a StateFlow and mirrors each change into a single JSON
 * string in private SharedPreferences. Call load() first, because find, update, save and remove
 * all work on the in-memory list, which starts empty. A save before load would persist only the
 * new board and replace what was stored. The writers are synchronized and rewrite the whole list
 * through persist(). Byte fields pass through hex and unhex.
 */
package tr.pelverel.ogretmen

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * Eşleşmiş tahtaların kaydı. Sır bayt dizileri hex olarak SharedPreferences'a
 * yazılır.
 */
object PairedBoards {

    private const val PREFS = "tahtalar"
    private const val KEY = "liste"

    private val _boards = MutableStateFlow<List<PairedBoard>>(emptyList())
    val boards: StateFlow<List<PairedBoard>> = _boards.asStateFlow()

    private val prefs: SharedPreferences
        get() = PelveRelApp.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load() {
        // If nothing is stored, the current list is left as it is.
        val raw = prefs.getString(KEY, null) ?: return
        _boards.value = try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { fromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            // A broken top-level structure drops the whole list, while a bad single entry is only
            // skipped by fromJson.
            emptyList()
        }
    }

    fun find(id: String): PairedBoard? = _boards.value.firstOrNull { it.id == id }

    /**
     * Verilen id'li tahtayı dönüştürür; okuma→dönüşüm→yazma kilit altında yapılır.
     * Eşit dönüşüm gereksiz persist yapmaz.
     */
    @Synchronized
    fun update(id: String, change: (PairedBoard) -> PairedBoard) {
        val cur = find(id) ?: return
        val next = change(cur)
        // Data-class equality compares the ByteArray fields by reference, so a change that copies
        // the arrays still counts as different and gets persisted.
        if (next == cur) return
        _boards.value = _boards.value.map { if (it.id == id) next else it }
        persist()
    }

    @Synchronized
    fun save(board: PairedBoard) {
        // The saved board moves to the front of the list, and any older entry with the same id is
        // dropped.
        _boards.value = listOf(board) + _boards.value.filterNot { it.id == board.id }
        persist()
    }

    @Synchronized
    fun remove(id: String) {
        _boards.value = _boards.value.filterNot { it.id == id }
        persist()
    }

    private fun persist() {
        val arr = JSONArray()
        _boards.value.forEach { arr.put(toJson(it)) }
        // apply() writes in the background without waiting.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    private fun toJson(b: PairedBoard): JSONObject = JSONObject()
        .put("id", b.id)
        .put("ad", b.name)
        .put("telefon", hex(b.phoneId))
        .put("gizli", hex(b.secret))
        .put("adresler", JSONArray(b.hosts))
        .put("port", b.port)
        .put("wifi", b.ssid)
        .put("sifre", b.wifiPassword)

    private fun fromJson(o: JSONObject): PairedBoard? {
        val phoneId = unhex(o.optString("telefon")) ?: return null
        val secret = unhex(o.optString("gizli")) ?: return null
        // The phone id must be exactly 16 bytes and the secret exactly 32, or the entry is
        // skipped.
        if (phoneId.size != 16 || secret.size != 32) return null
        val hostsArr = o.optJSONArray("adresler") ?: JSONArray()
        // ifEmpty is inline, so this return leaves fromJson and skips an entry with no id.
        val id = o.optString("id").ifEmpty { return null }
        return PairedBoard(
            id = id,
            name = o.optString("ad"),
            phoneId = phoneId,
            secret = secret,
            hosts = (0 until hostsArr.length()).map { hostsArr.getString(it) },
            port = o.optInt("port", 47800),
            ssid = o.optString("wifi"),
            wifiPassword = o.optString("sifre"),
        )
    }

    /**
     * Each byte is masked to 0..255 and printed as two lowercase digits, so -1 becomes "ff".
     */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    fun unhex(s: String): ByteArray? {
        if (s.length % 2 != 0) return null
        return try {
            // Each pair of characters becomes one byte, so "0aff" gives [10, -1].
            ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        } catch (e: NumberFormatException) {
            null
        }
    }
}
