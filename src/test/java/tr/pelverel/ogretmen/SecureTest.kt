/*
 * Runs one SPAKE2 exchange with a mismatched password and one with the shared password between
 * Secure.Spake and SideB. In the first, each side's confirmation check must reject the other's; in
 * the second, both must accept and both sides must hold equal resume values. Each side's message
 * is passed to the other before any keys exist, since SideB is built from the phone's message and
 * finish takes SideB's. The matched keys then open both channels, and frames go each way through
 * in-memory streams.
 */
package tr.pelverel.ogretmen

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tr.pelverel.tahta.SideB

/** The app's Secure against the board stand-in's own SPAKE2 side B and channel. */
@RunWith(RobolectricTestRunner::class)
class SecureTest {
    @Test
    fun wrongPasswordFailsAndFramesRoundTrip() {
        val password = "kod1234".toByteArray()
        val wrong = Secure.Spake("kod9999".toByteArray())
        val boardOfWrong = SideB(password, wrong.message)
        val wrongKeys = wrong.finish(boardOfWrong.message)
        assertFalse(boardOfWrong.accepts(wrongKeys.confirm))
        assertFalse(wrongKeys.verify(boardOfWrong.confirm))

        val phone = Secure.Spake(password)
        val board = SideB(password, phone.message)
        val keys = phone.finish(board.message)
        assertTrue(board.accepts(keys.confirm))
        assertTrue(keys.verify(board.confirm))
        assertArrayEquals(board.resume, keys.resume)

        val phoneChannel = Secure.Channel(keys)
        val boardChannel = board.channel()
        val up = ByteArrayOutputStream()
        val data = ByteArray(100_000) { it.toByte() }
        phoneChannel.write(up, 0x03, ByteArray(0))
        phoneChannel.write(up, 0x11, byteArrayOf(1, 2, 3), 2, data, 10, 50_000)
        val upIn = DataInputStream(up.toByteArray().inputStream())
        // An empty payload still makes a 17-byte sealed frame (1 type byte plus the 16-byte tag),
        // which is the smallest length the board reader accepts.
        assertEquals(0x03, boardChannel.read(upIn).first)
        val (type, payload) = boardChannel.read(upIn)
        assertEquals(0x11, type)
        // The expected payload is the first 2 bytes of the small array followed by data[10 until
        // 50_010].
        assertArrayEquals(byteArrayOf(1, 2) + data.copyOfRange(10, 50_010), payload)

        val down = ByteArrayOutputStream()
        boardChannel.write(down, 0x98, "Tahta 1".toByteArray())
        boardChannel.write(down, 0x98, "Tahta 2".toByteArray())
        val frames = down.toByteArray()
        assertEquals("Tahta 1", String(phoneChannel.read(DataInputStream(frames.inputStream())).second))
        // The byte three from the end lies inside the second frame's 16-byte GCM tag.
        frames[frames.size - 3] = (frames[frames.size - 3] + 1).toByte()   // ikinci çerçeve bozulur
        // Both names are 7 bytes, so each frame is 4 + 1 + 7 + 16 = 28 bytes and size / 2 = 28 is
        // where the second frame starts.
        val tampered = DataInputStream(frames.inputStream(frames.size / 2, frames.size / 2))
        // The phone channel has already read the first frame, so this is the frame it reads next,
        // and a failed tag check must come out as IOException.
        assertThrows(IOException::class.java) { phoneChannel.read(tampered) }
    }
}
