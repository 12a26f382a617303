package tr.pelverel.ogretmen

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.asn1.nist.NISTNamedCurves
import org.bouncycastle.util.BigIntegers
import org.bouncycastle.util.encoders.Hex

/**
 * Security of the board link: SPAKE2 (RFC 9382 on P-256 with SHA-256, HKDF and HMAC; the phone is side A,
 * both identities empty, w = SHA-256(password) mod n), then AES-256-GCM frames with one key per direction.
 * HKDF-SHA256 of Ke without salt gives the 32-byte keys, with info "phone-to-board", "board-to-phone" and
 * "resume".
 */
object Secure {
    private val P256 = NISTNamedCurves.getByName("P-256")
    private val M = P256.curve.decodePoint(Hex.decode("02886e2f97ace46e55ba9dd7242579f2993b64e16ef3dcab95afd497333d8fa12f"))
    private val N = P256.curve.decodePoint(Hex.decode("03d8bbd6c639c62937b04d997f38c3770719c629d7014d49a24b4f98baa1292b49"))
    private val random = SecureRandom()
    private val EMPTY = ByteArray(0)

    /** Largest encrypted frame [Channel.read] accepts (a board file comes whole in one packet). */
    private const val MAX_FRAME = 64 * 1024 * 1024

    /** Keys of one handshake, from its transcript TT (RFC 9382 §4). */
    class Keys internal constructor(tt: ByteArray) {
        private val hash = MessageDigest.getInstance("SHA-256").digest(tt)
        private val ke = hash.copyOf(16)
        private val kc = hkdf(hash.copyOfRange(16, 32), "ConfirmationKeys")

        /** cA: what the phone sends in 0x05. */
        val confirm: ByteArray = hmac(kc.copyOf(16), tt)
        private val expected = hmac(kc.copyOfRange(16, 32), tt)

        /** The password of the next resume handshake of this session. */
        val resume: ByteArray = hkdf(ke, "resume")
        internal val toBoard = hkdf(ke, "phone-to-board")
        internal val toPhone = hkdf(ke, "board-to-phone")

        /** True when the board's cB matches, i.e. it knew the same password. */
        fun verify(boardConfirm: ByteArray): Boolean = MessageDigest.isEqual(boardConfirm, expected)
    }

    /** SPAKE2 side A: [message] is pA = x·G + w·M; [finish] takes pB. */
    class Spake(password: ByteArray) {
        private val w = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(password)).mod(P256.n)
        private val x = BigIntegers.createRandomInRange(BigInteger.ONE, P256.n - BigInteger.ONE, random)
        val message: ByteArray = P256.g.multiply(x).add(M.multiply(w)).getEncoded(false)

        fun finish(boardMessage: ByteArray): Keys {
            val k = try {
                require(boardMessage.size == 65)
                P256.curve.decodePoint(boardMessage).subtract(N.multiply(w)).multiply(x)
            } catch (e: IllegalArgumentException) {
                throw IOException("Tahtadan geçersiz anahtar", e)
            }
            if (k.isInfinity) throw IOException("Tahtadan geçersiz anahtar")
            val tt = ByteArrayOutputStream()
            // TT = len(A) A len(B) B len(pA) pA len(pB) pB len(K) K len(w) w; uzunluklar u64 LE.
            val w32 = BigIntegers.asUnsignedByteArray(32, w)
            for (part in listOf(EMPTY, EMPTY, message, boardMessage, k.getEncoded(false), w32)) {
                for (i in 0..7) tt.write((part.size.toLong() ushr (8 * i)).toInt())
                tt.write(part)
            }
            return Keys(tt.toByteArray())
        }
    }

    /**
     * Encrypted frames `[len u32 LE][AES-256-GCM(type u8 || payload) + 16-byte tag]`; nonce = 4 zero bytes +
     * 8-byte LE counter from 0, one counter and key per direction. Callers serialise writes.
     */
    class Channel(keys: Keys) {
        private val sealer = Cipher.getInstance("AES/GCM/NoPadding")
        private val opener = Cipher.getInstance("AES/GCM/NoPadding")
        private val sealKey = SecretKeySpec(keys.toBoard, "AES")
        private val openKey = SecretKeySpec(keys.toPhone, "AES")
        private var sent = 0L
        private var received = 0L

        fun write(out: OutputStream, type: Int, payload: ByteArray) =
            write(out, type, EMPTY, 0, payload, 0, payload.size)

        /** Writes `type || header[0, headerLen) || data[off, off + len)` as one frame without joining them first. */
        fun write(out: OutputStream, type: Int, header: ByteArray, headerLen: Int, data: ByteArray, off: Int, len: Int) {
            val sealedLen = 1 + headerLen + len + 16
            val frame = ByteArray(4 + sealedLen)
            for (i in 0..3) frame[i] = (sealedLen ushr (8 * i)).toByte()
            sealer.init(Cipher.ENCRYPT_MODE, sealKey, nonce(sent++))
            var p = 4 + sealer.update(byteArrayOf(type.toByte()), 0, 1, frame, 4)
            p += sealer.update(header, 0, headerLen, frame, p)
            p += sealer.update(data, off, len, frame, p)
            sealer.doFinal(frame, p)
            out.write(frame)
        }

        fun read(input: DataInputStream): Pair<Int, ByteArray> {
            val len = Integer.reverseBytes(input.readInt())
            if (len < 17 || len > MAX_FRAME) throw IOException("Geçersiz çerçeve uzunluğu: $len")
            val sealed = ByteArray(len).also { input.readFully(it) }
            val plain = try {
                opener.init(Cipher.DECRYPT_MODE, openKey, nonce(received++))
                opener.doFinal(sealed)
            } catch (e: GeneralSecurityException) {
                throw IOException("Çerçeve doğrulanamadı", e)
            }
            return (plain[0].toInt() and 0xFF) to plain.copyOfRange(1, plain.size)
        }

        private fun nonce(counter: Long) =
            GCMParameterSpec(128, ByteArray(12).also { for (i in 0..7) it[4 + i] = (counter ushr (8 * i)).toByte() })
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    /** HKDF-SHA256 (RFC 5869) with no salt, 32 bytes of output. */
    private fun hkdf(ikm: ByteArray, info: String): ByteArray =
        hmac(hmac(ByteArray(32), ikm), info.toByteArray(Charsets.US_ASCII) + 1)
}
