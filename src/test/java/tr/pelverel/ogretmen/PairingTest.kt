/*
 * Drives BoardConnection, Discovery and PairedBoards directly against a BoardStandIn, with no UI.
 * The tests cover discovery, pairing with right and wrong PINs, login with the stored secret,
 * resuming after a dropped socket, session expiry and the failure messages. pair reads the board's
 * QR text itself, builds the pending entry and password, and then waits through awaitState.
 * awaitState polls BoardConnection.state while idling the main looper. otherPhone runs the
 * handshake by hand on a raw socket to occupy the board. tearDown disconnects, removes every
 * paired board and closes the board.
 */
package tr.pelverel.ogretmen

import android.net.Uri
import android.os.Looper
import java.io.DataInputStream
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tr.pelverel.tahta.BoardStandIn

/** Discovery, pairing, login, resume and the handshake failures, against the board stand-in. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    /**
     * A new board is started for each test, with the PIN "1234" that these tests enter.
     */
    private val board = BoardStandIn().start()
    private val idle = { shadowOf(Looper.getMainLooper()).idle() }

    @After
    fun tearDown() {
        BoardConnection.disconnect()
        PairedBoards.boards.value.forEach { PairedBoards.remove(it.id) }
        idle()
        board.close()
    }

    private fun awaitState(match: (ConnState) -> Boolean): ConnState {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms and idles the main looper, failing after 10 seconds with the current
        // state in the message.
        while (!match(BoardConnection.state.value)) {
            assertTrue("Durum: ${BoardConnection.state.value}", System.currentTimeMillis() < deadline)
            idle()
            Thread.sleep(20)
        }
        return BoardConnection.state.value
    }

    /** Pairs from the board's QR text (parsed here with Uri) and waits for the outcome. */
    private fun pair(pin: String, qrText: String = board.qrText()): ConnState {
        val qr = Uri.parse(qrText)
        // Query keys read here: id, ad (name), h (comma-separated hosts), p (port), k (hex code)
        // and pin (flag).
        val q = { key: String -> qr.getQueryParameter(key)!! }
        // The secret and phone id start empty; a successful pairing fills them in the saved entry.
        val pending = PairedBoard(q("id"), q("ad"), ByteArray(0), ByteArray(0), q("h").split(","), q("p").toInt(), "", "")
        // The PIN goes into the password only when the QR's pin flag is "1". Otherwise null is
        // passed, and the pin argument is ignored.
        val password = BoardConnection.pairingPassword(PairedBoards.unhex(q("k"))!!, pin.takeIf { q("pin") == "1" })
        BoardConnection.pair(pending.hosts, pending.port, password, pending, "Ayşe Öğretmen")
        // Returns at the first Connected or Failed state, whichever comes first.
        return awaitState { it is ConnState.Connected || it is ConnState.Failed }
    }

    @Test
    fun discoveryFindsBoard() {
        var found: List<FoundBoard>? = null
        // The scan blocks, so it runs on its own thread while this thread moves the main looper
        // clock forward.
        val scan = thread { found = Discovery.scan(500) }
        while (scan.isAlive) {   // Robolectric'te saat yalnız ana döngüyle ilerler
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        // The result must contain the exact entry: name, loopback address, the board's port and
        // its id.
        assertTrue(found.toString(), FoundBoard("Tahta 1", "127.0.0.1", board.port, board.idHex) in found!!)
    }

    @Test
    fun pairingSavesBoardAndWrongPinFails() {
        assertEquals(true, (pair("9999") as ConnState.Failed).wrongPin)
        // A correct PIN right after one wrong attempt still pairs with the same board.
        assertEquals(ConnState.Connected("127.0.0.1", "Tahta 1"), pair("1234"))
        val saved = PairedBoards.find(board.idHex)!!
        // The board logs the hex phone id that the app saved.
        assertEquals("paired phone=${PairedBoards.hex(saved.phoneId)}", board.await { it.startsWith("paired") })
        assertEquals(32, saved.secret.size)
        assertEquals(listOf("127.0.0.1"), saved.hosts)
        // The board's Wi-Fi name and password are stored with the entry.
        assertEquals(listOf("PelveRel-Tahta1", "tahta1234"), listOf(saved.ssid, saved.wifiPassword))
        board.await { it.startsWith("session mode=0") && it.endsWith("teacher=Ayşe Öğretmen") }
    }

    @Test
    fun loginResumesAfterDropAndEndsWhenSessionExpires() {
        pair("1234")
        BoardConnection.disconnect()
        // Logout arrives on the board before the next login starts.
        board.await(idle = idle) { it == "logout" }
        BoardConnection.login(PairedBoards.find(board.idHex)!!, listOf("127.0.0.1"), "Ayşe Öğretmen")
        awaitState { it is ConnState.Connected }
        // A login with the saved entry appears as mode=2 on the board.
        board.await { it.startsWith("session mode=2") }

        board.drop()
        // After the board drops the socket, the app reconnects by itself with mode=1 and clears
        // its reconnecting flag.
        board.await(idle = idle) { it.startsWith("session mode=1") }
        awaitState { it is ConnState.Connected && !it.reconnecting }

        board.expireSessions()
        val failed = awaitState { it is ConnState.Failed } as ConnState.Failed
        // When the board ends all sessions, the app shows Failed with this message instead of
        // reconnecting.
        assertEquals("Tahta oturumu sonlandırdı. Yeniden bağlanın.", failed.message)
    }

    @Test
    fun failureTexts() {
        // Başka bir telefon oturumu tutarken: 2.
        val other = otherPhone()
        // While another phone holds the session, pairing fails with this message.
        assertEquals("Tahta şu an başka bir öğretmene bağlı", (pair("1234") as ConnState.Failed).message)
        other.close()
        // Closing the other socket frees the board before the next pairing.
        board.await(idle = idle) { it == "dropped" }

        // Eşleşmeler silindikten sonra giriş: 5.
        pair("1234")
        // The saved entry survives locally, but the board has forgotten it, so the next login
        // fails.
        board.wipePairings()
        BoardConnection.login(PairedBoards.find(board.idHex)!!, listOf("127.0.0.1"), "Ayşe Öğretmen")
        val wiped = awaitState { it is ConnState.Failed } as ConnState.Failed
        assertTrue(wiped.message.startsWith("Bu tahtadaki eşleşmeler silinmiş"))

        // Beşinci yanlış PIN: 7, 5 dakika.
        repeat(4) { assertEquals(true, (pair("0000") as ConnState.Failed).wrongPin) }
        // The fifth wrong PIN in a row turns into a 5-minute lockout message.
        val locked = pair("0000") as ConnState.Failed
        assertTrue(locked.message.startsWith("Çok fazla yanlış PIN denendi. Tahtaya 5 dakika"))

        // PIN'siz tahtada eskimiş QR (kod tek kullanımlık): 6.
        BoardStandIn(pin = null).start().use { open ->
            val stale = open.qrText()
            // On a PIN-less board, an empty PIN is enough, and the first use of the QR succeeds.
            assertTrue(pair("", stale) is ConnState.Connected)
            BoardConnection.disconnect()
            val changed = pair("", stale) as ConnState.Failed
            assertTrue(changed.message.startsWith("Tahtadaki QR kodu bu arada değişti"))
        }
    }

    /** A second phone, paired by hand with the app's Secure, holding the live session. */
    private fun otherPhone(): Socket {
        val qr = Uri.parse(board.qrText())
        // A raw socket to the board, outside BoardConnection.
        val socket = Socket("127.0.0.1", board.port)
        val out = socket.getOutputStream()
        val input = DataInputStream(socket.getInputStream())
        // A plain frame has one type byte and a 4-byte little-endian length; only the low byte is
        // set, so payloads must be shorter than 256 bytes.
        fun plain(type: Int, p: ByteArray) = out.write(byteArrayOf(type.toByte(), p.size.toByte(), 0, 0, 0) + p)
        // Skips the type byte and reads the length with readInt, which is big-endian, so
        // reverseBytes turns it back into the little-endian value.
        fun read() = ByteArray(Integer.reverseBytes(input.apply { readByte() }.readInt())).also { input.readFully(it) }
        // The Spake password is the QR code's bytes followed by the PIN's bytes.
        val spake = Secure.Spake(PairedBoards.unhex(qr.getQueryParameter("k")!!)!! + "1234".toByteArray())
        plain(0x01, byteArrayOf(3, 0, 0) + spake.message)
        // The board's reply completes the exchange and produces the keys.
        val keys = spake.finish(read())
        plain(0x05, keys.confirm)
        // The board's confirmation must verify before any encrypted frame is sent.
        assertTrue(keys.verify(read()))
        val channel = Secure.Channel(keys)
        // Sends the second phone's name as a type 0x06 message on the encrypted channel.
        channel.write(out, 0x06, "Başka".toByteArray())
        // Reads encrypted messages until one of type 0x98 arrives; only then does this phone hold
        // the session.
        while (channel.read(input).first != 0x98) Unit
        return socket
    }
}
