package tr.pelverel.ogretmen

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Yerel kullanım istatistikleri: bağlanılan tahta sayısı, toplam bağlantı süresi
 * ve gösterilen dersler. Veriler SharedPreferences içinde saklanır.
 */

object UsageStats {

    /** Bağlanılan farklı tahta sayısı, toplam süre ve son tahta. */
    data class Stats(
        val boardCount: Int,
        /** Toplam bağlantı süresi [ms]. */
        val totalMs: Long,
        /** Son olarak bağlanan tahta. */
        val lastBoardId: String?,
    )

    /**
     * Zero until init runs publish.
     */
    private val _stats = MutableStateFlow(Stats(0, 0L, null))
    val stats: StateFlow<Stats> = _stats.asStateFlow()

    private val _sessions = MutableStateFlow<List<Lessons.Session>>(emptyList())
    /** Gösterilen dersler, eskiden yeniye doğru. */
    val sessions: StateFlow<List<Lessons.Session>> = _sessions.asStateFlow()

    /** Ders sayılacak en kısa süre [ms]. */
    private const val MIN_SESSION_MS = 30_000L

    /** Saklanan en fazla oturum; eskiler düşürülür. */
    private const val MAX_SESSIONS = 1500

    private const val PREFS = "istatistik"
    private const val KEY_BOARDS = "tahtalar"
    private const val KEY_LAST_BOARD = "son_tahta"
    private const val KEY_TOTAL_MS = "toplam_ms"
    private const val KEY_SESSIONS = "oturumlar"

    /** Cihazın rastgele kimliği; henüz yoksa üretilir. */
    lateinit var deviceId: String
        private set

    private lateinit var prefs: SharedPreferences

    /** Aktif oturum: başlangıç zamanı ve o anki tahta. Bağlı değilken boş. */
    private var sessionStart = 0L
    private var sessionBoard: String? = null

    /** Gerçek veri yerine gösterilen rastgele öğretmen sayısı (150–450). */
    val activeTeachersPlaceholder: Int = (150..450).random()

    /**
     * Must run before any other call, because prefs and deviceId are lateinit.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val global = context.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)
        // Generated only on the first init, then reused from the stored value.
        deviceId = global.getString("cihaz_id", null) ?: randomId().also {
            global.edit().putString("cihaz_id", it).apply()
        }
        // Kimliği boş olan kayıtlara yeni kimlik verilir.
        val loaded = loadSessions()
        // A record without "k" loads with an empty id. The list is rewritten only when at least
        // one such record exists.
        if (loaded.any { it.id.isEmpty() }) {
            val withIds = loaded.map { if (it.id.isEmpty()) it.copy(id = randomId()) else it }
            saveSessions(withIds); _sessions.value = withIds
        } else {
            _sessions.value = loaded
        }
        publish()
    }

    /** 128 bitlik rastgele kimlik, onaltılık yazılır. */
    fun randomId(): String =
        ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }

    /** Bağlantı kurulduğunda çağrılır. Aktif oturum yoksa yenisini açar. */
    @Synchronized
    fun onConnected(boardId: String?) {
        // A repeated connect keeps the first start time and board. The board set is still updated.
        if (sessionStart == 0L) {
            sessionStart = System.currentTimeMillis()
            sessionBoard = boardId
        }
        if (boardId != null) {
            // `+` builds a new set. The set returned by getStringSet must not be modified.
            val boards = (prefs.getStringSet(KEY_BOARDS, emptySet()) ?: emptySet()) + boardId
            prefs.edit().putStringSet(KEY_BOARDS, boards).putString(KEY_LAST_BOARD, boardId).apply()
        }
        publish()
    }

    /** Bağlantı koptuğunda oturumu kapatır, süreyi ekler. */
    @Synchronized
    fun onDisconnected() {
        if (sessionStart == 0L) return
        // Wall-clock time can move backward, so the duration is held at 0 or more.
        val duration = (System.currentTimeMillis() - sessionStart).coerceAtLeast(0)
        val board = sessionBoard
        val start = sessionStart
        sessionStart = 0L; sessionBoard = null
        // Every connection counts toward the total. Only the lesson list needs the 30 s minimum.
        prefs.edit().putLong(KEY_TOTAL_MS, prefs.getLong(KEY_TOTAL_MS, 0L) + duration).apply()
        // Kısa bağlantılar ders sayılmaz.
        if (board != null && duration >= MIN_SESSION_MS) {
            // Ad eşleşmiş tahtalardan alınır; bulunamazsa "Tahta".
            val boardName = PairedBoards.boards.value.find { it.id == board }?.name ?: "Tahta"
            // With 1500 stored, adding one drops the oldest.
            val list = (_sessions.value + Lessons.Session(board, boardName, start, duration, randomId()))
                .takeLast(MAX_SESSIONS)
            _sessions.value = list
            saveSessions(list)
        }
        publish()
    }

    /** Anlık toplam: kapanmış oturumlar + açık oturumun şimdiki süresi. */
    fun totalMsNow(): Long {
        val current = if (sessionStart == 0L) 0L else System.currentTimeMillis() - sessionStart
        // For example, a stored 60000 plus an open session of 15000 gives 75000.
        return _stats.value.totalMs + current.coerceAtLeast(0)
    }

    private fun publish() {
        // apply updates the in-memory values at once, so these reads see the latest edits.
        _stats.value = Stats(
            boardCount = (prefs.getStringSet(KEY_BOARDS, emptySet()) ?: emptySet()).size,
            totalMs = prefs.getLong(KEY_TOTAL_MS, 0L),
            lastBoardId = prefs.getString(KEY_LAST_BOARD, null),
        )
    }

    // --- ders kayıtlarının okunması ve yazılması ---

    private fun loadSessions(): List<Lessons.Session> {
        return try {
            // A missing key gives an empty list. A single entry without "t", "b" or "s" makes the
            // whole list load empty.
            val array = JSONArray(prefs.getString(KEY_SESSIONS, "[]"))
            (0 until array.length()).map {
                val o = array.getJSONObject(it)
                Lessons.Session(
                    boardId = o.getString("t"),
                    boardName = o.optString("a", "Tahta"),
                    start = o.getLong("b"),
                    durationMs = o.getLong("s"),
                    id = o.optString("k"),
                    device = o.optString("c", "telefon"),
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun saveSessions(list: List<Lessons.Session>) {
        val array = JSONArray()
        // The keys must match the ones read in loadSessions.
        list.forEach { s -> array.put(JSONObject().put("t", s.boardId).put("a", s.boardName).put("b", s.start).put("s", s.durationMs).put("k", s.id).put("c", s.device)) }
        prefs.edit().putString(KEY_SESSIONS, array.toString()).apply()
    }
}
