// Stands in for the board program ("tahta programı"): the Windows PC program beside the smart board,
// which can't be had here. It speaks the app's protocol for real: discovery reply, QR text and PIN,
// pairing, login and resume handshakes, the encrypted channel and every command, with the replies and
// board-side packets the app reads. It runs in-process for tests and as a program (main, below).
package tr.pelverel.tahta

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/** The board program in one object: see the protocol in BoardConnection (the phone side). */
class BoardStandIn(
    name: String = "Tahta 1",
    val pin: String? = "1234",
    val host: String = "127.0.0.1",
    port: Int = 0,
    val ssid: String = "PelveRel-Tahta1",
    val wifiPassword: String = "tahta1234",
    private val print: (String) -> Unit = {},
) : AutoCloseable {
    private val id = bytes(16)
    val idHex = hex(id)
    @Volatile
    var name = name
        private set
    private val wantedPort = port
    private val server = ServerSocket()
    private val udp = DatagramSocket(null)
    val port: Int get() = server.localPort
    private val started = System.currentTimeMillis()
    private val log = CopyOnWriteArrayList<String>()

    @Volatile var videoPackets = 0L; private set
    @Volatile var videoBytes = 0L; private set
    @Volatile var audioPackets = 0L; private set
    @Volatile var audioBytes = 0L; private set
    /** Received video data (without packet headers) is written here when set. */
    @Volatile var videoOut: OutputStream? = null
    /** Room left for received files; an offer larger than this is rejected with reason 3. */
    @Volatile var freeBytes = Long.MAX_VALUE
    /** Pause per received file chunk (a slow disk), so a transfer can be cancelled mid-way. */
    @Volatile var chunkDelayMs = 0L
    private val stored = ConcurrentHashMap<String, ByteArray>()
    val files: Map<String, ByteArray> get() = stored
    private val incoming = ConcurrentHashMap<Int, Incoming>()

    // Eşleşme, oturum ve yakınlaştırma durumu; hepsi lock altında.
    private val lock = Any()
    @Volatile private var code = bytes(16)
    private var wrongPins = 0
    private var lockedUntil = 0L
    private val pairings = HashMap<String, ByteArray>()   // telefon kimliği (hex) → sır
    private val wiped = HashSet<String>()
    private val sessions = HashMap<Long, Session>()
    private var live: Link? = null
    private var percent = 100
    /** Centre of the visible part of the screen, 0..1. */
    private var viewX = 0.5f
    private var viewY = 0.5f
    private var pen = false
    private var color = 0
    private var strokes = 0
    /** The board's decoder starts with a key frame after each video config. */
    @Volatile private var keyWanted = false

    private class Session(val sid: Long, val phone: String) {
        lateinit var resume: ByteArray
        var link: Link? = null
        var lostAt = 0L
    }

    private class Incoming(val name: String, val size: Long) {
        val data = ByteArrayOutputStream()
    }

    private class Link(val socket: Socket, val out: OutputStream, val channel: BoardChannel, val session: Session) {
        @Synchronized
        fun send(type: Int, payload: ByteArray) {
            try {
                channel.write(out, type, payload)
            } catch (_: IOException) {
                socket.close()
            }
        }
    }

    fun start(): BoardStandIn {
        server.bind(InetSocketAddress(host, wantedPort))
        udp.reuseAddress = true
        udp.bind(InetSocketAddress(host, DISCOVERY_PORT))
        thread(isDaemon = true, name = "tahta-kabul") {
            while (true) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true, name = "tahta-baglanti") { serve(socket) }
            }
        }
        thread(isDaemon = true, name = "tahta-kesif") {
            val buf = ByteArray(512)
            while (true) {
                val packet = DatagramPacket(buf, buf.size)
                try {
                    udp.receive(packet)
                    if (!buf.copyOf(packet.length).contentEquals(QUERY)) continue
                    val reply = REPLY + le(2).putShort(port.toShort()).array() + id + name.toByteArray()
                    udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                } catch (_: IOException) {
                    if (udp.isClosed) break
                }
            }
        }
        return this
    }

    fun qrText(): String {
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        return "pelverel://eslestir?v=3&h=${enc(host)}&p=$port&k=${hex(code)}&id=$idHex&ad=${enc(name)}" +
            "&s=${enc(ssid)}&w=${enc(wifiPassword)}&pin=${if (pin != null) 1 else 0}"
    }

    fun events(): List<String> = log.toList()

    fun await(timeoutMs: Long = 10_000, idle: () -> Unit = {}, match: (String) -> Boolean): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            log.firstOrNull(match)?.let { return it }
            if (System.currentTimeMillis() > deadline) throw AssertionError("Beklenen olay gelmedi; olaylar: $log")
            idle()
            Thread.sleep(20)
        }
    }

    fun touch(action: Int, finger: Int, x: Float, y: Float) = send(
        0x90,
        le(14).put(action.toByte()).put(finger.toByte()).putFloat(x).putFloat(y)
            .putInt((System.currentTimeMillis() - started).toInt()).array(),
    )

    fun nav(code: Int) = send(0x91, byteArrayOf(code.toByte()))

    fun requestKeyFrame() = send(0x92)

    fun stopStream() = send(0x93)

    fun sendFile(name: String, data: ByteArray) {
        val n = name.toByteArray()
        send(0x94, le(2).putShort(n.size.toShort()).array() + n + data)
    }

    fun closeTool(kind: Int = 1) = send(0x9D, byteArrayOf(kind.toByte()))

    /** Öğretmen tahtada kalemle bir çizgi çizer (kalem açıksa). */
    fun drawStroke() {
        synchronized(lock) { if (pen) strokes++ else return }
        zoomChanged()
    }

    /** Closes the link and keeps the session: the phone resumes. */
    fun drop() {
        synchronized(lock) { live }?.socket?.close()
    }

    fun expireSessions() {
        synchronized(lock) {
            sessions.clear()
            live
        }?.socket?.close()
    }

    fun wipePairings() = synchronized(lock) {
        wiped += pairings.keys
        pairings.clear()
    }

    override fun close() {
        server.close()
        udp.close()
        drop()
        videoOut?.close()
    }

    private fun event(line: String) {
        log += line
        print(line)
    }

    private fun send(type: Int, payload: ByteArray = ByteArray(0)) {
        val link = synchronized(lock) { live } ?: return print("Bağlı telefon yok")
        link.send(type, payload)
    }

    private fun serve(socket: Socket) {
        var link: Link? = null
        try {
            socket.tcpNoDelay = true
            socket.soTimeout = 20_000   // telefon 2 sn'de bir ping atar
            val input = DataInputStream(socket.getInputStream().buffered())
            link = handshake(socket, input, BufferedOutputStream(socket.getOutputStream())) ?: return
            while (true) {
                val (type, payload) = link.channel.read(input)
                if (!command(link, type, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN))) break
            }
        } catch (_: IOException) {
        } catch (e: RuntimeException) {
            print("hatalı paket: $e")
        } finally {
            socket.close()
            if (link != null) lost(link)
        }
    }

    private fun handshake(socket: Socket, input: DataInputStream, out: OutputStream): Link? {
        val (type, hello) = readPlain(input)
        if (type != 0x01 || hello.size < 3 + 65) return null
        val version = (hello[0].toInt() and 0xFF) or ((hello[1].toInt() and 0xFF) shl 8)
        val mode = hello[2].toInt()
        val extra = hello.copyOfRange(3, hello.size - 65)
        val pA = hello.copyOfRange(hello.size - 65, hello.size)
        event("hello mode=$mode")
        val phone = hex(extra)
        val sid = if (extra.size == 8) ByteBuffer.wrap(extra).order(ByteOrder.LITTLE_ENDIAN).long else 0L
        val password = synchronized(lock) {
            val now = System.currentTimeMillis()
            when {
                version != 3 -> return refuse(out, 3)
                mode == 0 && now < lockedUntil -> return refuse(out, 7, ((lockedUntil - now + 999) / 1000).toInt())
                busy(mode, phone, sid) -> return refuse(out, 2)
                mode == 0 && extra.isEmpty() -> code + (pin?.toByteArray(Charsets.US_ASCII) ?: ByteArray(0))
                mode == 2 && extra.size == 16 -> pairings[phone] ?: return refuse(out, if (phone in wiped) 5 else 1)
                mode == 1 && extra.size == 8 ->
                    sessions[sid]?.takeIf { it.link != null || now - it.lostAt < SESSION_KEEP_MS }?.resume
                        ?: return refuse(out, 4)
                else -> return null
            }
        }
        val side = SideB(password, pA)
        writePlain(out, 0x83, side.message)
        val (confirmType, confirm) = readPlain(input)
        if (confirmType != 0x05) return null
        if (!side.accepts(confirm)) {
            // PIN'siz QR'da tek sır koddur: tutmuyorsa telefon eski (değişmiş) QR'ı okutmuştur.
            if (mode == 0 && pin == null) return refuse(out, 6)
            synchronized(lock) {
                if (mode == 0 && ++wrongPins >= MAX_WRONG_PINS) {
                    wrongPins = 0
                    lockedUntil = System.currentTimeMillis() + LOCKOUT_S * 1000L
                    renewCode()
                    return refuse(out, 7, LOCKOUT_S)
                }
            }
            return refuse(out, 1)
        }
        writePlain(out, 0x81, side.confirm)
        val channel = side.channel()
        val (nameType, teacher) = channel.read(input)
        if (nameType != 0x06) return null
        var secret: ByteArray? = null
        val link = synchronized(lock) {
            // El sıkışma sürerken durum değiştiyse ret şifreli gider.
            if (busy(mode, phone, sid)) return refuse(out, 2, channel = channel)
            val session = when (mode) {
                1 -> sessions[sid] ?: return refuse(out, 4, channel = channel)
                else -> {
                    val p = if (mode == 0) hex(bytes(16)) else phone
                    if (mode == 0) {
                        secret = bytes(32).also { pairings[p] = it }
                        wrongPins = 0
                        renewCode()   // QR kodu tek kullanımlık
                    }
                    sessions.values.removeIf { it.phone == p }
                    Session(random.nextLong(), p).also { sessions[it.sid] = it }
                }
            }
            session.resume = side.resume
            live?.socket?.close()
            Link(socket, out, channel, session).also { session.link = it; live = it }
        }
        val session = link.session
        secret?.let {
            link.send(0x9B, id + unhex(session.phone) + it)
            event("paired phone=${session.phone}")
        }
        val s = ssid.toByteArray()
        link.send(0x9C, byteArrayOf(s.size.toByte()) + s + wifiPassword.toByteArray())
        link.send(0x99, le(8).putLong(session.sid).array())
        link.send(0x98, name.toByteArray())
        event("session mode=$mode sid=${session.sid} teacher=${String(teacher)}")
        return link
    }

    /** Another phone holds the live session (a phone may take over its own session or login). */
    private fun busy(mode: Int, phone: String, sid: Long): Boolean {
        val s = live?.session ?: return false
        return when (mode) {
            1 -> s.sid != sid
            2 -> s.phone != phone
            else -> true
        }
    }

    private fun refuse(out: OutputStream, code: Int, seconds: Int? = null, channel: BoardChannel? = null): Link? {
        event("failure code=$code")
        val p = le(if (seconds == null) 1 else 3).put(code.toByte()).apply { seconds?.let { putShort(it.toShort()) } }.array()
        if (channel != null) channel.write(out, 0x82, p) else writePlain(out, 0x82, p)
        return null
    }

    private fun renewCode() {
        code = bytes(16)
        print("Yeni QR: ${qrText()}")
    }

    private fun lost(link: Link) = synchronized(lock) {
        val s = link.session
        if (live === link) live = null
        if (sessions[s.sid] === s && s.link === link) {
            s.link = null
            s.lostAt = System.currentTimeMillis()
            event("dropped")
        }
    }

    /** One session packet; false when the phone logs out. */
    private fun command(link: Link, type: Int, p: ByteBuffer): Boolean {
        fun flag() = p.get().toInt() and 1
        when (type) {
            0x02 -> {
                synchronized(lock) { sessions.remove(link.session.sid) }
                event("logout")
                return false
            }
            0x03 -> link.send(0x03, ByteArray(0))
            0x10 -> {
                keyWanted = true
                event("video-config ${p.int}x${p.int} camera=${flag()} rotation=${p.get()}")
            }
            0x11 -> {
                if (keyWanted && p.get(0).toInt() and 1 != 0) {
                    keyWanted = false
                    event("key-frame")
                }
                videoPackets++
                videoBytes += p.remaining() - 9
                videoOut?.write(p.array(), 9, p.remaining() - 9)
            }
            0x12 -> event("video-stop")
            0x13 -> event("rotation ${p.get()}")
            0x20 -> {
                audioPackets++
                audioBytes += p.remaining() - 5
            }
            0x30 -> event("key 0x%02x".format(p.get().toInt() and 0xFF))
            0x31 -> event("input-state ${flag()}")
            0x32 -> event("privacy-delay ${p.short.toInt() and 0xFFFF}")
            0x33 -> event("pause code=${p.get()}")
            0x34 -> {
                name = String(p.array())
                event("board-name $name")
                link.send(0x98, p.array())
            }
            0x35 -> event("sleep ${flag()}")
            0x36 -> event("shutdown")
            0x37 -> if (p.get().toInt() == 1) {
                val total = p.int
                event(if (total == 0) "timer closed" else "timer total=$total left=${p.int} running=${flag()}")
            }
            0x39 -> {
                synchronized(lock) {
                    when (p.get().toInt()) {
                        1 -> {
                            // (cx, cy) noktasının altındaki yer ekranda yerinde kalır.
                            val (f, cx, cy) = Triple(p.float, p.float, p.float)
                            val old = 100f / percent
                            percent = (percent * f).roundToInt().coerceIn(100, 400)
                            moveView(viewX + (cx - 0.5f) * (old - 100f / percent), viewY + (cy - 0.5f) * (old - 100f / percent))
                        }
                        2 -> { percent = 100; strokes = 0; moveView(0.5f, 0.5f) }
                        // Parmakla sürüklenen içerik: görünüm ters yöne kayar.
                        3 -> moveView(viewX - p.float * 100f / percent, viewY - p.float * 100f / percent)
                        4 -> pen = flag() == 1
                        5 -> color = p.get().toInt() and 0xFF
                        6 -> if (strokes > 0) strokes--
                        7 -> strokes = 0
                    }   // 0: sorgu
                }
                zoomChanged()
            }
            0x40 -> offer(link, p.int, p.long, String(ByteArray(p.short.toInt() and 0xFFFF).also { p.get(it) }))
            0x41 -> incoming[p.int]?.data?.write(p.array(), 4, p.remaining()).also { Thread.sleep(chunkDelayMs) }
            0x42 -> {
                val fileId = p.int
                val f = incoming.remove(fileId) ?: return true
                if (f.data.size().toLong() == f.size) {
                    stored[f.name] = f.data.toByteArray()
                    freeBytes -= f.size
                    event("file-received name=${f.name} size=${f.size}")
                    link.send(0x97, le(4).putInt(fileId).array())
                } else {
                    link.send(0x96, le(5).putInt(fileId).put(3).array())
                }
            }
            0x43 -> {
                val fileId = p.int
                incoming.remove(fileId)
                event("file-cancel id=$fileId")
            }
        }
        return true
    }

    private fun offer(link: Link, fileId: Int, size: Long, fileName: String) {
        val reason = when {
            size > MAX_FILE -> 1
            fileName.substringAfterLast('.', "").lowercase() in BLOCKED -> 2
            size > freeBytes -> 3
            else -> 0
        }
        if (reason == 0) {
            incoming[fileId] = Incoming(fileName, size)
            event("file-offer id=$fileId name=$fileName size=$size accepted")
            link.send(0x95, le(4).putInt(fileId).array())
        } else {
            event("file-offer id=$fileId name=$fileName size=$size rejected reason=$reason")
            link.send(0x96, le(5).putInt(fileId).put(reason.toByte()).array())
        }
    }

    /** Moves the visible part, kept inside the screen. */
    private fun moveView(x: Float, y: Float) {
        val half = 50f / percent
        viewX = x.coerceIn(half, 1 - half)
        viewY = y.coerceIn(half, 1 - half)
        event("view x=%.2f y=%.2f".format(java.util.Locale.ROOT, viewX, viewY))
    }

    private fun zoomChanged() {
        val (flags, p, c) = synchronized(lock) {
            event("zoom percent=$percent pen=${if (pen) 1 else 0} color=$color strokes=$strokes")
            Triple((if (pen) 1 else 0) or (if (strokes > 0) 2 else 0), percent, color)
        }
        send(0x9F, le(4).put(flags.toByte()).putShort(p.toShort()).put(c.toByte()).array())
    }

    private companion object {
        const val DISCOVERY_PORT = 47801
        const val SESSION_KEEP_MS = 60_000L
        const val MAX_WRONG_PINS = 5
        const val LOCKOUT_S = 300
        const val MAX_FILE = 262_144_000L
        val QUERY = "PELVEREL-TAHTA?".toByteArray()
        val REPLY = "PELVEREL-TAHTA!".toByteArray()
        val BLOCKED = setOf(
            "exe", "com", "bat", "cmd", "msi", "vbs", "js", "ps1", "scr", "jar", "dll", "lnk", "reg", "sh", "hta", "pif",
        )

        fun bytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        fun le(n: Int): ByteBuffer = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)

        fun readPlain(input: DataInputStream): Pair<Int, ByteArray> {
            val type = input.readUnsignedByte()
            val len = Integer.reverseBytes(input.readInt())
            if (len !in 0..4096) throw IOException("bad plain frame length $len")
            return type to ByteArray(len).also { input.readFully(it) }
        }

        fun writePlain(out: OutputStream, type: Int, payload: ByteArray) {
            out.write(le(5).put(type.toByte()).putInt(payload.size).array() + payload)
            out.flush()
        }
    }
}

/** Runs the stand-in as a program: options `--name`, `--pin <PIN|yok>`, `--host`, `--port`; commands on stdin. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    if (options.keys.any { it !in setOf("--name", "--pin", "--host", "--port") }) {
        println("Seçenekler: --name <ad> --pin <PIN|yok> --host <adres> --port <port>")
        return
    }
    val board = BoardStandIn(
        name = options["--name"] ?: "Tahta 1",
        pin = (options["--pin"] ?: "1234").takeIf { it != "yok" },
        host = options["--host"] ?: "127.0.0.1",
        port = options["--port"]?.toInt() ?: 47800,
        print = ::println,
    ).start()
    println("Tahta: ${board.name}  kimlik: ${board.idHex}")
    println("TCP ${board.host}:${board.port}  UDP ${board.host}:47801")
    println("QR: ${board.qrText()}")
    println("PIN: ${board.pin ?: "yok"}")
    println(
        "Komutlar: dokun <x> <y> · geri · ana · son · kare · dur · dosya <yol> · arac-kapat · ciz · kop · bitir · " +
            "sil · video <yol> · cik",
    )
    try {
        while (true) {
            val line = readlnOrNull()?.trim() ?: break
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (line.substringBefore(' ')) {
                    "dokun" -> arg.split(' ').filter { it.isNotEmpty() }.map { it.toFloat() }.let { (x, y) ->
                        board.touch(0, 0, x, y)
                        board.touch(2, 0, x, y)
                    }
                    "geri" -> board.nav(1)
                    "ana" -> board.nav(2)
                    "son" -> board.nav(3)
                    "kare" -> board.requestKeyFrame()
                    "dur" -> board.stopStream()
                    "dosya" -> File(arg).let { board.sendFile(it.name, it.readBytes()) }
                    "arac-kapat" -> board.closeTool()
                    "ciz" -> board.drawStroke()
                    "kop" -> board.drop()
                    "bitir" -> board.expireSessions()
                    "sil" -> board.wipePairings()
                    "video" -> {
                        val old = board.videoOut
                        board.videoOut = FileOutputStream(arg)
                        old?.close()
                    }
                    "cik" -> break
                    "" -> Unit
                    else -> println("Bilinmeyen komut: $line")
                }
            } catch (e: Exception) {
                println("Olmadı: $e")
            }
        }
    } finally {
        board.close()
    }
}
