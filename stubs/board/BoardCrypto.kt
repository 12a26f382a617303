// Stands in for the board program's security code (the board program is a Windows PC program that
// can't be had here): SPAKE2 side B (RFC 9382, P-256) and the encrypted channel of the board, written
// on BouncyCastle's own primitives and apart from the app's Secure, so it checks the app independently.
package tr.pelverel.tahta

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.security.SecureRandom
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.util.Arrays
import org.bouncycastle.util.BigIntegers
import org.bouncycastle.util.Pack
import org.bouncycastle.util.encoders.Hex

private val curve = CustomNamedCurves.getByName("secp256r1")
private val pointM = curve.curve.decodePoint(Hex.decode("02886e2f97ace46e55ba9dd7242579f2993b64e16ef3dcab95afd497333d8fa12f"))
private val pointN = curve.curve.decodePoint(Hex.decode("03d8bbd6c639c62937b04d997f38c3770719c629d7014d49a24b4f98baa1292b49"))
internal val random = SecureRandom()

private fun sha256(data: ByteArray) = ByteArray(32).also { SHA256Digest().run { update(data, 0, data.size); doFinal(it, 0) } }

private fun hmac(key: ByteArray, data: ByteArray) = ByteArray(32).also {
    HMac(SHA256Digest()).run { init(KeyParameter(key)); update(data, 0, data.size); doFinal(it, 0) }
}

private fun hkdf(ikm: ByteArray, info: String) = ByteArray(32).also {
    HKDFBytesGenerator(SHA256Digest()).run { init(HKDFParameters(ikm, null, info.toByteArray())); generateBytes(it, 0, 32) }
}

/**
 * The board's side of one SPAKE2 handshake: [message] is pB for the phone's [pA] (IllegalArgumentException
 * if pA is no point); [accepts] checks the phone's cA, [confirm] is cB; the keys follow from Ke.
 */
internal class SideB(password: ByteArray, pA: ByteArray) {
    private val w = BigInteger(1, sha256(password)).mod(curve.n)
    private val y = BigIntegers.createRandomInRange(BigInteger.ONE, curve.n.subtract(BigInteger.ONE), random)
    val message: ByteArray = curve.g.multiply(y).add(pointN.multiply(w)).getEncoded(false)
    private val tt = run {
        require(pA.size == 65)
        val k = curve.curve.decodePoint(pA).subtract(pointM.multiply(w)).multiply(y)
        require(!k.isInfinity)
        val w32 = BigIntegers.asUnsignedByteArray(32, w)
        val parts = listOf(ByteArray(0), ByteArray(0), pA, message, k.getEncoded(false), w32)
        Arrays.concatenate(parts.flatMap { listOf(Pack.longToLittleEndian(it.size.toLong()), it) }.toTypedArray())
    }
    private val hash = sha256(tt)
    private val kc = hkdf(hash.copyOfRange(16, 32), "ConfirmationKeys")
    val confirm = hmac(kc.copyOfRange(16, 32), tt)
    val resume = hkdf(hash.copyOf(16), "resume")

    fun accepts(phoneConfirm: ByteArray) = Arrays.constantTimeAreEqual(hmac(kc.copyOf(16), tt), phoneConfirm)

    fun channel() = BoardChannel(hkdf(hash.copyOf(16), "board-to-phone"), hkdf(hash.copyOf(16), "phone-to-board"))
}

/** The board's AES-256-GCM frames: `[len u32 LE][sealed type || payload]`, nonce 4 zero bytes + u64 LE counter. */
internal class BoardChannel(private val sendKey: ByteArray, private val receiveKey: ByteArray) {
    private var sent = 0L
    private var received = 0L

    fun write(out: OutputStream, type: Int, payload: ByteArray) {
        val sealed = gcm(true, sendKey, sent++, byteArrayOf(type.toByte()) + payload)
        out.write(Pack.intToLittleEndian(sealed.size))
        out.write(sealed)
        out.flush()
    }

    fun read(input: DataInputStream): Pair<Int, ByteArray> {
        val len = Integer.reverseBytes(input.readInt())
        if (len !in 17..64 * 1024 * 1024) throw IOException("bad frame length $len")
        val plain = try {
            gcm(false, receiveKey, received++, ByteArray(len).also { input.readFully(it) })
        } catch (e: InvalidCipherTextException) {
            throw IOException("frame failed authentication", e)
        }
        return (plain[0].toInt() and 0xFF) to plain.copyOfRange(1, plain.size)
    }

    private fun gcm(encrypt: Boolean, key: ByteArray, counter: Long, data: ByteArray): ByteArray {
        val c = GCMBlockCipher.newInstance(AESEngine.newInstance())
        c.init(encrypt, AEADParameters(KeyParameter(key), 128, ByteArray(4) + Pack.longToLittleEndian(counter)))
        val out = ByteArray(c.getOutputSize(data.size))
        c.doFinal(out, c.processBytes(data, 0, data.size, out, 0))
        return out
    }
}
