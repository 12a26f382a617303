/*
 * Checks the rules the screens rely on, mostly as plain calls: lesson merging, weekly totals and
 * the weekday suggestion in Lessons, TouchPlayback's timing, how PairedBoards persists, PairingQr
 * parsing, and which permission MainActivity asks for at start. Times are built in UTC with at, so
 * weekday and week boundaries don't depend on the host's zone. The permission test changes
 * Build.VERSION.SDK_INT by reflection and always restores it afterwards.
 */
package tr.pelverel.ogretmen

import android.Manifest
import android.os.Build
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.DayOfWeek
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The rules the jobs rest on: lessons and suggestions, touch playback, the paired-board store, QR text, start-up permissions. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val utc = ZoneOffset.UTC
    /**
     * Epoch milliseconds for a day and time of one fixed month, in UTC.
     */
    private fun at(day: Int, hour: Int, min: Int = 0) =
        ZonedDateTime.of(2026, 12, day, hour, min, 0, 0, utc).toInstant().toEpochMilli()
    /**
     * The display name is the board id in upper case, and the length in minutes is converted to
     * milliseconds.
     */
    private fun session(board: String, start: Long, min: Long) = Lessons.Session(board, board.uppercase(), start, min * 60_000)

    @Test
    fun lessonsMergeNearbySessionsOnOneBoardAndDropShortOnes() {
        // The input is out of order. The 10:40 session starts 10 minutes after 10:30, so it joins
        // the 10:00 lesson. The 12:00 session is 70 minutes later, so it starts a new lesson, and
        // 6 minutes is long enough to keep.
        val lessons = Lessons.lessons(
            listOf(
                session("a", at(14, 10, 40), 10),   // 15 dk içinde: aynı ders
                session("a", at(14, 10), 30),
                session("b", at(14, 11), 3),        // başka tahta, kısa: atılır
                session("a", at(14, 12), 6),        // uzun boşluk: yeni ders
            ),
        )
        assertEquals(listOf(at(14, 10) to at(14, 10, 50), at(14, 12) to at(14, 12, 6)), lessons.map { it.start to it.end })
        // Active time is 30 + 10 = 40 minutes, not the 50-minute span, so the gap between sessions
        // is not counted.
        assertEquals(40 * 60_000L, lessons[0].activeMs)
    }

    @Test
    fun weekCountsFromMondayAndSuggestNeedsTwoEarlierSameWeekdays() {
        // 17 Aralık 2026 Perşembe.
        val now = at(17, 9, 10)
        val week = Lessons.week(listOf(session("a", at(14, 9), 45), session("a", at(13, 9), 20)), now, utc)
        // Day 14 is the Monday of now's week, so its 45 minutes go to index 0. Day 13 falls in the
        // previous week and counts toward lastWeekMs.
        assertEquals(45 * 60_000L, week.perDayMs[0])
        assertEquals(20 * 60_000L, week.lastWeekMs)
        assertEquals("Pzt", Lessons.dayShort(0))

        val thursdays = listOf(session("a", at(3, 9), 45), session("a", at(10, 9), 45))
        // Two earlier Thursdays at 9:00 on board a, with now at Thursday 9:10, produce a
        // suggestion.
        assertEquals(Lessons.Suggestion("a", DayOfWeek.THURSDAY), Lessons.suggest(thursdays, now, utc, setOf("a")))
        // One earlier Thursday is not enough; a board id outside the given set, or a time of
        // 11:00, also gives none.
        assertNull(Lessons.suggest(thursdays.take(1), now, utc, setOf("a")))
        assertNull(Lessons.suggest(thursdays, now, utc, setOf("b")))
        assertNull(Lessons.suggest(thursdays, at(17, 11), utc, setOf("a")))
        assertEquals("Perşembe", Lessons.dayName(DayOfWeek.THURSDAY))
    }

    @Test
    fun touchPlaybackReplaysATapAfterTheDelay() {
        // Events are replayed 40 ms after their time stamps.
        val playback = TouchPlayback(40)
        playback.add(0, 0, 10f, 20f, null, 1000)
        playback.add(2, 0, 30f, 20f, null, 1010)
        // At 1000 nothing plays yet; 1024 equals the first event's 1000 plus the 40 ms delay,
        // minus one 16 ms frame.
        assertEquals(TouchPlayback.Plan.Idle(1024), playback.plan(1000, 16, true))
        // By 1040, the down at 1000 and the end at 1010 fall into one segment with a single stroke
        // that both starts and ends.
        val plan = playback.plan(1040, 16, true) as TouchPlayback.Plan.Segment
        val stroke = plan.strokes.single()
        assertTrue(stroke.start && stroke.end)
        assertEquals(listOf(TouchPlayback.Point(10f, 20f), TouchPlayback.Point(30f, 20f)), stroke.points)
        // Committing the played plan empties the queue.
        playback.commit(plan, 1040, 16)
        assertTrue(playback.isEmpty())
    }

    @Test
    fun pairedBoardsSurviveARestartAndSkipBadEntries() {
        val board = PairedBoard("id1", "Tahta", ByteArray(16) { 1 }, ByteArray(32) { 2 }, listOf("10.0.0.5"), 47800, "PelveRel-1", "sifre")
        PairedBoards.save(board)
        val prefs = ApplicationProvider.getApplicationContext<android.app.Application>().getSharedPreferences("tahtalar", 0)
        // Keeps the stored JSON so it can be written back with an extra entry added.
        val raw = prefs.getString("liste", null)!!
        PairedBoards.remove("id1")
        // Removes the closing bracket and appends an entry with a non-hex secret before closing
        // the array again; load must skip it and keep the valid board.
        prefs.edit().putString("liste", raw.dropLast(1) + ",{\"id\":\"bozuk\",\"telefon\":\"00\",\"gizli\":\"zz\"}]").commit()
        PairedBoards.load()
        val loaded = PairedBoards.boards.value.single()
        assertEquals(listOf(board.id, board.name, board.hosts, board.port, board.ssid, board.wifiPassword),
            listOf(loaded.id, loaded.name, loaded.hosts, loaded.port, loaded.ssid, loaded.wifiPassword))
        // Byte arrays are compared by content, since equals on arrays compares references.
        assertTrue(loaded.secret.contentEquals(board.secret) && loaded.phoneId.contentEquals(board.phoneId))
        PairedBoards.remove("id1")
    }

    @Test
    fun pairingQrIsReadAndOtherCodesAreRefused() {
        // Hosts are split on commas, k "0a0b" becomes bytes 10 and 11, pin=1 sets the flag, and
        // "%20" in ad is decoded to a space.
        val qr = PairingQr.parse("pelverel://eslestir?v=3&h=10.0.0.5,192.168.137.1&p=47800&k=0a0b&id=abc&ad=Fizik%20Lab&s=PelveRel-F&w=x&pin=1")!!
        assertEquals(listOf("10.0.0.5", "192.168.137.1"), qr.hosts)
        assertTrue(qr.pin && qr.code.contentEquals(byteArrayOf(10, 11)))
        assertEquals(listOf("abc", "Fizik Lab", "PelveRel-F"), listOf(qr.pending.id, qr.pending.name, qr.pending.ssid))
        // A URI with another scheme is refused even when it has k and id.
        assertNull(PairingQr.parse("https://example.org/?k=0a0b&id=abc"))
        // A pelverel URI with an odd-length k and no hosts or port is refused too.
        assertNull(PairingQr.parse("pelverel://eslestir?k=0a0&id=abc"))
    }

    @Test
    fun storagePermissionIsAskedBelowApi29Only() {
        val sdk = Build.VERSION.SDK_INT
        fun asked(at: Int): List<String> {
            // Sets SDK_INT by reflection before the activity is built, so its start-up code sees
            // that API level.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", at)
            val ui = Robolectric.buildActivity(MainActivity::class.java).setup()
            try {
                // Reports the last permission request MainActivity made, or an empty list if it
                // made none.
                return shadowOf(ui.get()).lastRequestedPermission?.requestedPermissions?.toList().orEmpty()
            } finally {
                // Restores the real SDK level in finally, so a failed assertion doesn't leave it
                // changed for other tests.
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
                ui.destroy()
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        // Below API 29 the activity asks for storage access; at the test's real level it asks only
        // for notifications.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked(28))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked(sdk))
    }
}
