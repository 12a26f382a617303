/*
 * Runs MainActivity through the Compose test rule against a BoardStandIn. The tests cover adding a
 * board with a QR code and PIN, renaming, disconnecting, scanning, reconnecting, the connection
 * notification, screen-off sleep, joining the board's Wi-Fi and the board list with its usage
 * figures. Each step waits on process-wide state (BoardConnection.state, DirectWifi.state,
 * PairedBoards) with ui.waitFor, or on a line in the board's event log with board.await. Passing
 * ui.idle() to board.await keeps the main thread's queued work running while the test waits.
 * Host.install runs before each test and ui.reset(board) runs after it.
 */
package tr.pelverel.ogretmen

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import tr.pelverel.robolectric.Host
import tr.pelverel.tahta.BoardStandIn

/** Jobs 1–7 through MainActivity against the board stand-in: add, connect, rename, scan, hotspot, sleep. */
@RunWith(RobolectricTestRunner::class)
class ConnectScreenTest {
    /**
     * Launches MainActivity for every test; all node lookups and clicks go through this rule.
     */
    @get:Rule
    val ui = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds a new instance for each test method, so each test gets a freshly started board.
     */
    private val board = BoardStandIn().start()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() = Host.install()

    @After
    fun tearDown() = ui.reset(board)

    @Test
    fun addBoardWithQrAndPin() {
        // The name typed here is later checked twice: in the board's session line as teacher=, and
        // in the "ayarlar" preferences.
        ui.onNodeWithText("Adınız").performTextInput("Ayşe Öğretmen")
        // The first attempt uses a PIN the board rejects. The wait that follows requires the error
        // text to appear, and the same PIN field must still be there for the second try.
        ui.addBoard(board, "0000")
        ui.waitFor { ui.onAllNodes(hasText("PIN yanlış", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("PIN").performTextInput("1234")
        ui.onNodeWithText("Ekle").performClick()
        // Connection succeeds only after the correct PIN is entered into the same dialog and
        // "Ekle" is clicked again.
        ui.waitFor { BoardConnection.state.value is ConnState.Connected }
        ui.onNodeWithText("Tahta 1").assertExists()
        // After a fresh pairing, the board logs its session with mode=0, followed by the teacher
        // name typed above.
        board.await(idle = ui.idle()) { it.startsWith("session mode=0") && it.endsWith("teacher=Ayşe Öğretmen") }
        // Ad sonraki açılışlar için saklanır.
        assertEquals("Ayşe Öğretmen", app.getSharedPreferences("ayarlar", 0).getString("ogretmen_adi", null))
    }

    @Test
    fun pairedBoardIsListedFoundRenamedAndConnectsAgain() {
        ui.pairThroughUi(board)
        ui.click("Yeniden adlandır")
        ui.onNodeWithText("Tahta adı").performTextClearance()
        ui.onNodeWithText("Tahta adı").performTextInput("Fizik Lab")
        ui.onNodeWithText("Kaydet").performClick()
        // The rename reaches the board as a "board-name" line, and the saved PairedBoards entry
        // takes the new name as well.
        board.await(idle = ui.idle()) { it == "board-name Fizik Lab" }
        ui.waitFor { PairedBoards.find(board.idHex)?.name == "Fizik Lab" }

        ui.click("Bağlantıyı kes")
        // Disconnecting from the connected card makes the board log "logout".
        board.await(idle = ui.idle()) { it == "logout" }
        // Ad tahtada değişir; listede yeniden adlandırma yok.
        ui.onNodeWithText("Yeniden adlandır").assertDoesNotExist()
        // Bir arama, ayardaki iki adresteki iki tahtayı da bulur.
        BoardStandIn(name = "Tahta 2", host = "127.0.0.2").start().use { other ->
            ui.click("Tahtaları ara")
            ui.waitFor { ui.onAllNodes(hasText("127.0.0.1 · bağlanmak için dokunun")).fetchSemanticsNodes().isNotEmpty() }
            ui.onNodeWithText("Tahta 2").assertExists()
            ui.onNodeWithText("127.0.0.2 · eşleşmek için", substring = true).assertExists()
            // Listedeki tahtaya dokunmak yeniden tarar ve kayıtlı sırla o tahtaya girer.
            ui.onAllNodes(hasText("Fizik Lab"))[0].performScrollTo().performClick()
            // Tapping the row ends in Connected only after the board whose id matches the saved
            // entry is found again.
            ui.waitFor { BoardConnection.state.value is ConnState.Connected }
            // A login with the stored secret, rather than a new pairing, shows up as mode=2.
            board.await(idle = ui.idle()) { it.startsWith("session mode=2") }
            // The second board never received a hello, so the tap connected only to the paired
            // board's address.
            assertTrue(other.events().none { it.startsWith("hello") })
        }
        // The renamed entry is still listed after the second board is closed by use.
        ui.onNodeWithText("Fizik Lab").assertExists()
    }

    @Test
    fun notificationShowsBoardAndScreenOffSendsSleep() {
        ui.pairThroughUi(board)
        // Host.pumpServices returns the running services; the test waits until a ConnectionService
        // is among them.
        ui.waitFor { Host.pumpServices().any { it is ConnectionService } }
        // The foreground notification text names the connected board.
        ui.waitFor {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .any { shadowOf(it).contentText == "Tahta 1 tahtasına bağlı" }
        }
        // Screen-off and screen-on broadcasts reach the connection, which sends "sleep 1" and then
        // "sleep 0" to the board in that order.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        board.await(idle = ui.idle()) { it == "sleep 1" }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        board.await(idle = ui.idle()) { it == "sleep 0" }

        // Shutting down takes two clicks, the card action and then the "Kapat" confirmation. Only
        // after both does the board see "shutdown".
        ui.click("Tahtayı kapat")
        ui.onNodeWithText("Kapat").performClick()
        board.await(idle = ui.idle()) { it == "shutdown" }
        // After shutdown, the state returns to Disconnected rather than Failed.
        ui.waitFor { BoardConnection.state.value == ConnState.Disconnected }
    }

    @Test
    fun joinsBoardHotspotThenLogsIn() {
        ui.pairThroughUi(board)
        // Disconnects first, so the Wi-Fi path starts from a board that is paired but not
        // connected.
        ui.click("Bağlantıyı kes")
        ui.click("Wi-Fi ile bağlan")
        // The shadow ConnectivityManager records every registered network callback, which lets the
        // test play the system's part.
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        ui.waitFor { DirectWifi.state.value == DirectWifi.State.Joining }
        // single() asserts exactly one callback was registered; calling onAvailable with a shadow
        // network lets the join go ahead to login.
        cm.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        ui.waitFor { BoardConnection.state.value is ConnState.Connected }
        // Once logged in over that network, DirectWifi stays Joined.
        assertEquals(DirectWifi.State.Joined, DirectWifi.state.value)
        ui.click("Bağlantıyı kes")
        // Disconnecting resets DirectWifi to Idle and unregisters its callback, which leaves the
        // shadow's list empty.
        ui.waitFor { DirectWifi.state.value == DirectWifi.State.Idle }
        assertTrue(cm.networkCallbacks.isEmpty())
    }

    @Test
    fun boardsOrderedRemovedAndUsageShown() {
        // Builds entries with zero-filled 16- and 32-byte arrays, one host, port 1 and empty Wi-Fi
        // fields; this test reads only the id and the name.
        fun paired(id: String, name: String) = PairedBoard(id, name, ByteArray(16), ByteArray(32), listOf("127.0.0.1"), 1, "", "")
        PairedBoards.save(paired("b", "Biyoloji"))
        PairedBoards.save(paired("k", "Kimya"))   // en öne eklenir
        // Biyoloji'de bu hafta 6 dakikalık bir ders; son bağlanılan tahta o.
        val start = Lessons.weekStart(System.currentTimeMillis(), ZoneId.systemDefault()) + 60_000
        // The lesson has board id "b", a start one minute after the current week's start (so it
        // counts as this week), and a length of 360,000 ms, which is 6 minutes.
        val lesson = JSONObject().put("t", "b").put("a", "Biyoloji").put("b", start).put("s", 360_000).put("k", "1")
        // The statistics are written with commit() before UsageStats.init reads them. The total of
        // 7,500,000 ms is 125 minutes, shown below as "2 sa 5 dk".
        app.getSharedPreferences("istatistik", 0).edit().putString("son_tahta", "b").putStringSet("tahtalar", setOf("b", "k"))
            .putLong("toplam_ms", 7_500_000).putString("oturumlar", JSONArray().put(lesson).toString()).commit()
        UsageStats.init(app)

        // Returns a node's vertical position in the root, used to compare list order.
        val top = { name: String -> ui.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y }
        // Kimya was saved last, yet the last-connected board is listed above it.
        assertTrue(top("Biyoloji") < top("Kimya"))
        ui.onNodeWithText("Son bağlandığınız tahta").assertExists()
        ui.onNodeWithText("2 sa 5 dk").assertExists()
        ui.onNodeWithText("Bu hafta 6 dk · geçen hafta 0 dk · en çok: Biyoloji").assertExists()

        // Index 1 is Kimya's remove button, because Biyoloji's row comes first; scrolling first
        // makes sure the button is reachable.
        ui.onAllNodes(hasText("Kaldır"))[1].performScrollTo().performClick()
        // Removal takes effect in PairedBoards and not only on screen.
        ui.waitFor { PairedBoards.find("k") == null }
        ui.onNodeWithText("Kimya").assertDoesNotExist()
    }
}
