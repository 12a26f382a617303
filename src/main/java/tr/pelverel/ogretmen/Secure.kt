package tr.pelverel.ogretmen

import java.io.DataInputStream
import java.io.OutputStream

// SKELETON — to be implemented.
object Secure {
    class Keys {
        val confirm: ByteArray = TODO()
        val resume: ByteArray = TODO()
        fun verify(boardConfirm: ByteArray): Boolean = TODO()
    }

    class Spake(password: ByteArray) {
        val message: ByteArray = TODO()
        fun finish(boardMessage: ByteArray): Keys = TODO()
    }

    class Channel(keys: Keys) {
        fun write(out: OutputStream, type: Int, payload: ByteArray): Unit = TODO()
        fun write(out: OutputStream, type: Int, header: ByteArray, headerLen: Int, data: ByteArray, off: Int, len: Int): Unit = TODO()
        fun read(input: DataInputStream): Pair<Int, ByteArray> = TODO()
    }
}
