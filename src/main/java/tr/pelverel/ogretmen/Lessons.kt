/*
 * Groups raw board sessions into lesson blocks and derives read-only statistics from them. Both
 * week and suggest call lessons, which merges time-sorted sessions on the same board. week then
 * adds per-day and per-board totals for the zone's Monday-based week. suggest looks back eight
 * weeks for lessons on today's weekday near the current time. All calendar math goes through the
 * given ZoneId, so day and week boundaries follow local midnight, and no state is kept between
 * calls.
 */
package tr.pelverel.ogretmen

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters
import kotlin.math.max

/**
 * Olayların ders bloklarına dönüşümü ve salt-okunur istatistikler.
 *
 * "Ders" burada yalnızca olayların yeniden yorumlanmasıdır;
 * ham oturumlar olduğu gibi kalır.
 */
object Lessons {
    /** Aralarındaki boşluk bu süreyi aşmayan oturumlar aynı dersin parçasıdır. */
    const val SAME_LESSON_GAP_MS = 15 * 60_000L

    /** Etkin süresi bundan kısa olan dersler sayıma girmez. */
    const val MIN_LESSON_MS = 5 * 60_000L

    /** Yirmi dakikalık pencere süresi. */
    const val WINDOW_MS = 20 * 60_000L

    /**
     * Indexed by DayOfWeek.value - 1, so Monday is 0 and Sunday 6, the same order as perDayMs.
     */
    private val DAY_NAMES = arrayOf("Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi", "Pazar")
    private val DAY_SHORT = arrayOf("Pzt", "Sal", "Çar", "Per", "Cum", "Cmt", "Paz")

    /** Ham bir oturum: bir tahtada geçirilen bir etkileşim aralığı. */
    data class Session(
        val boardId: String,
        val boardName: String,
        val start: Long,
        val durationMs: Long,
        val id: String = "",
        val device: String = "telefon",
    ) { val end: Long get() = start + durationMs }

    /** Birbirine yakın oturumların birleşiminden oluşan bir ders bloğu. */
    data class Lesson(
        val boardId: String,
        val boardName: String,
        val start: Long,
        val end: Long,
        val activeMs: Long,
    )

    /**
     * Oturumları dersler halinde gruplar: aynı tahtada en fazla [SAME_LESSON_GAP_MS]
     * aralıklarla gelenler tek dersin parçasıdır; başka tahta ya da uzun boşluk yeni ders
     * açar. Etkin süresi [MIN_LESSON_MS]'den kısa dersler atılır.
     */
    fun lessons(sessions: List<Session>): List<Lesson> {
        val out = mutableListOf<Lesson>()
        // Sorting by start means each session only needs comparing with the last block. A session
        // that starts before that block ends gives a negative gap and still merges.
        for (s in sessions.sortedBy { it.start }) {
            val last = out.lastOrNull()
            if (last != null && last.boardId == s.boardId && s.start - last.end <= SAME_LESSON_GAP_MS) {
                // Taking the max end keeps a contained session from shrinking the block, while
                // activeMs sums the durations. For example, 10:00–10:30 and 10:40–10:50 merge into
                // a block ending at 10:50 with 40 minutes active.
                out[out.size - 1] = last.copy(boardName = s.boardName, end = max(last.end, s.end), activeMs = last.activeMs + s.durationMs)
            } else {
                out += Lesson(s.boardId, s.boardName, s.start, s.end, s.durationMs)
            }
        }
        // The filter runs after merging, so short sessions still count toward a block. Two
        // 3-minute sessions 10 minutes apart give 6 active minutes and the block is kept.
        return out.filter { it.activeMs >= MIN_LESSON_MS }
    }

    /** Zaman dilimine göre haftanın Pazartesi başlangıcı (epoch ms). */
    fun weekStart(now: Long, zone: ZoneId): Long {
        // previousOrSame leaves a Monday unchanged and moves a Sunday back six days.
        val today = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone).toLocalDate()
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return today.atStartOfDay(zone).toInstant().toEpochMilli()
    }

    /** Bir haftanın özeti. */
    data class Week(
        val lessons: Int,
        val totalMs: Long,
        val topBoard: String?,
        val perDayMs: LongArray,   // 7 eleman, Pazartesi → Pazar
        val lastWeekMs: Long,
    )

    /** Bu haftanın özeti ve geçen haftanın toplam süresi. */
    fun week(sessions: List<Session>, now: Long, zone: ZoneId): Week {
        val start = weekStart(now, zone)
        // Subtracting a week in zone time keeps local midnight even across a DST change.
        val prevStart = ZonedDateTime.ofInstant(Instant.ofEpochMilli(start), zone).minusWeeks(1).toInstant().toEpochMilli()
        val mine = sessions.filter { it.start >= start }
        val perDay = LongArray(7)
        val boards = HashMap<String, Long>()
        val names = HashMap<String, String>()
        for (s in mine) {
            // Maps Monday through Sunday to indexes 0 through 6.
            val day = ZonedDateTime.ofInstant(Instant.ofEpochMilli(s.start), zone).dayOfWeek.value - 1
            perDay[day] += s.durationMs
            boards[s.boardId] = (boards[s.boardId] ?: 0L) + s.durationMs
            // The last name seen for a board id is the one topBoard reports.
            names[s.boardId] = s.boardName
        }
        // A lesson counts here only if its block starts at or after the week start.
        return Week(
            lessons = lessons(sessions).count { it.start >= start },
            totalMs = mine.sumOf { it.durationMs },
            topBoard = boards.maxByOrNull { it.value }?.let { names[it.key] },
            perDayMs = perDay,
            lastWeekMs = sessions.filter { it.start in prevStart until start }.sumOf { it.durationMs },
        )
    }

    /**
     * Bu saatte süregelen bir ders örüntüsü var mı? Son [LOOKBACK_WEEKS] haftada,
     * bugünkü haftanın gününde (bugün hariç) bu saat penceresinde aynı bilinen tahtada
     * en az iki ayrı günde ders açılmışsa o tahta önerilir; eşitlikte en son
     * kullanılan tahta seçilir.
     */
    fun suggest(sessions: List<Session>, now: Long, zone: ZoneId, known: Set<String>): Suggestion? {
        val nowZ = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone)
        // Minutes since local midnight, so 14:35 gives 875.
        val nowMin = nowZ.hour * 60 + nowZ.minute
        val lookbackStart = nowZ.minusWeeks(LOOKBACK_WEEKS).toInstant().toEpochMilli()
        val today = nowZ.toLocalDate()
        // tahta başına, örüntüye uyan ders günleri
        val counts = HashMap<String, MutableSet<java.time.LocalDate>>()
        // Holds each board's latest matching lesson start, which breaks ties in the ranking below.
        val lastSeen = HashMap<String, Long>() // boardId -> en son görülme
        for (l in lessons(sessions)) {
            if (l.start < lookbackStart || l.boardId !in known) continue
            val z = ZonedDateTime.ofInstant(Instant.ofEpochMilli(l.start), zone)
            val d = z.toLocalDate()
            // Only the same weekday counts, and today is left out so a lesson still in progress
            // cannot support itself.
            if (z.dayOfWeek != nowZ.dayOfWeek || d == today) continue
            val lessonMin = z.hour * 60 + z.minute
            val len = ((l.end - l.start) / 60_000).toInt()
            val window = (WINDOW_MS / 60_000).toInt()
            // The match runs from 20 minutes before the lesson starts until start plus the larger
            // of its length or 20. A 09:00 lesson (540) lasting 45 minutes matches nowMin 520
            // through 585.
            if (nowMin <= lessonMin + max(len, window)
                && nowMin >= lessonMin - window) {
                // Dates go into a set, so several lessons on one day count once.
                counts.getOrPut(l.boardId) { HashSet() }.add(d)
                lastSeen[l.boardId] = maxOf(lastSeen[l.boardId] ?: 0L, l.start)
            }
        }
        // At least two distinct days are needed; the most days wins, then the most recent start.
        return counts
            .filterValues { it.size >= 2 }
            .maxWithOrNull(compareBy<Map.Entry<String, MutableSet<java.time.LocalDate>>> { it.value.size }
                .thenBy { lastSeen[it.key] ?: 0L })
            ?.let { Suggestion(it.key, nowZ.dayOfWeek) }
    }
    const val LOOKBACK_WEEKS = 8L

    data class Suggestion(val boardId: String, val day: DayOfWeek)

    fun dayName(day: DayOfWeek): String = DAY_NAMES[day.value - 1]

    /**
     * Expects an index from 0 to 6, matching perDayMs.
     */
    fun dayShort(index: Int): String = DAY_SHORT[index]
}
