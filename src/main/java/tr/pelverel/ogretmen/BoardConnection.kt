/*
 * Keeps one encrypted TCP session to a board at a time and sends every outgoing frame through one
 * shared lock. The pair or login entry points call start, which raises the attempt generation and
 * runs run on a worker thread. On that thread, open picks the first reachable host and handshake
 * does the plain key exchange, then installs socket, output, channel and the resume token under
 * writeLock. session then announces settings, publishes Connected, starts the ping thread and
 * blocks in readLoop, which dispatches board frames. When readLoop throws, onLost either gives up
 * or starts reconnect with the stored token; every background loop compares its captured
 * generation with attempt, so closeCurrent or a newer start silently invalidates older threads.
 */
package tr.pelverel.ogretmen

import android.util.Log

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread
import kotlin.text.Charsets

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tahtayla kurulan tek TCP bağlantısını yönetir: eşleşme/giriş el sıkışması, şifreli kanal üzerinden
 * komutlar ve yansıma akışları ([sendVideoConfig]/[sendVideo]/[sendAudio]).
 *
 * Tüm yazımlar `writeLock` ile sıraya konur; video ve ses yazımları dosya parçalarına göre önceliklidir.
 * Bağlantı koparsa [reconnect] kalıcı oturum anahtarıyla 1,5 sn aralıkla en fazla 55 sn yeniden bağlanmayı
 * dener; süre dolunca bırakılır.
 */
object BoardConnection {
    /** Yeniden bağlanmada kullanılacak host'lar, port ve öğretmen adı. */
    private class Target(val hosts: List<String>, val port: Int, val teacherName: String)

    /**
     * Only this object writes the flow; outsiders get the read-only state view. Every update goes
     * through setState except the Connecting value that start sets directly.
     */
    private val _state = MutableStateFlow<ConnState>(ConnState.Disconnected)
    val state: StateFlow<ConnState> = _state.asStateFlow()

    /** Bağlanılan (veya bağlanılmaya çalışılan) eşleşmiş tahtanın kimliği. */
    @Volatile
    var currentBoardId: String? = null
        /**
         * Only this object changes it. start sets it from the login board or the pending pairing,
         * and the 0x9B handshake frame replaces it with the id the board assigns to a new pairing.
         */
        private set

    /* Komutlar çağıranı bekletmemek için tek bir iş parçacığında yazılır. */
    private val sender = Executors.newSingleThreadExecutor()

    /**
     * start records it so onLost can pass hosts, port and teacher name to reconnect. Reconnect
     * also needs token, which closeCurrent clears.
     */
    @Volatile
    private var target: Target? = null
    /**
     * Holds the session id and resume secret from the last successful handshake. closeCurrent and
     * giveUp null it, and onLost gives up instead of reconnecting when it is missing.
     */
    @Volatile
    private var token: Resume? = null

    /* İlk bağlantının kurulduğu an; otomatik yeniden bağlanma bunu değiştirmez. */
    @Volatile
    var connectedAt: Long = 0L
        /**
         * Set in run, in milliseconds since the epoch, just before the first session starts.
         */
        private set

    /* Eski bağlantı ve yeniden bağlanma denemelerini geçersiz kılan nesil sayacı. */
    private val attempt = AtomicInteger()

    /**
     * socket, output and channel are read and replaced only while writeLock is held. Because of
     * that, a writer never pairs a channel with another connection's stream.
     */
    private var socket: Socket? = null
    private var output: OutputStream? = null
    private var channel: Secure.Channel? = null

    /**
     * Guards the three connection fields and serialises every frame written to output. Without it,
     * frames from the sender thread, the media callers, the file sender and the ping thread could
     * interleave bytes.
     */
    private val writeLock = Object()
    /**
     * Shared zero-length payload for frames that carry only a type code.
     */
    private val EMPTY = ByteArray(0)

    /** QR'dan ilk eşleşme girişi. */
    fun pair(hosts: List<String>, port: Int, password: ByteArray, pending: PairedBoard, teacherName: String) =
        start(hosts, port, Auth.Pair(password, pending), teacherName)

    /** Eşleşmiş tahtaya kalıcı sırla giriş. */
    fun login(board: PairedBoard, hosts: List<String>, teacherName: String) =
        start(hosts, board.port, Auth.Login(board), teacherName)

    /** PAKE parolası: PIN yoksa [code] aynen, varsa [code] + PIN (ASCII baytları). */
    fun pairingPassword(code: ByteArray, pin: String?): ByteArray =
        if (pin == null) code else code + pin.toByteArray(Charsets.US_ASCII)

    /**
     * Trims the hosts, drops blanks and removes duplicates; if none remain it returns and leaves
     * the current connection untouched. Otherwise it closes the current link, takes a fresh
     * generation and records the target before spawning the worker, so the worker's checks against
     * attempt identify this call.
     */
    private fun start(hosts: List<String>, port: Int, auth: Auth, teacherName: String) {
        val cleanHosts = hosts.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (cleanHosts.isEmpty()) return
        closeCurrent()
        val my = attempt.incrementAndGet()
        target = Target(cleanHosts, port, teacherName)
        // A Login uses the stored board id. Anything else must be a Pair, whose pending id is used
        // until the board assigns the real one in the 0x9B frame.
        currentBoardId = (auth as? Auth.Login)?.board?.id ?: (auth as Auth.Pair).pending.id
        // Published before the thread starts and names only the first host, even though open may
        // end up using another one.
        _state.value = ConnState.Connecting(cleanHosts.first())
        thread(isDaemon = true, name = "tahta-baglantisi") {
            run(my, cleanHosts, port, auth, teacherName)
        }
    }

    /**
     * Unlike shutdownBoard, it sends no extra command before the exit frame.
     */
    fun disconnect() {
        closeCurrent(before = null)
        DirectWifi.release()   // tahtanın hotspot'undan ayrıl
    }

    /** Tahtaya kapatma komutunu (0x36) gönderip bağlantıyı kapatır. */
    fun shutdownBoard() {
        // Inside closeCurrent the 0x36 frame is written just before the 0x02 exit frame, on the
        // old channel, in that order.
        closeCurrent(before = 0x36)
        DirectWifi.release()
    }

    /**
     * Güncel bağlantıyı kapatır (oturum anahtarını siler, soketi bırakır). [before] doluysa çıkış paketinden
     * (0x02) önce o komut kodu boş içerikle gönderilir.
     */
    private fun closeCurrent(before: Int? = null) {
        attempt.incrementAndGet()   // eski denemeler geçersiz kalsın
        // Dropping the token here means reconnect can never resume this session.
        token = null
        val s: Socket?
        val os: OutputStream?
        val ch: Secure.Channel?
        synchronized(writeLock) {
            // The fields are swapped out under the lock, so any send that enters afterwards finds
            // output null and returns false instead of writing to the closing socket.
            s = socket; socket = null
            os = output; output = null
            ch = channel; channel = null
        }
        // Disconnected is published at once, before the exit frames go out, so listeners do not
        // wait on network I/O.
        setState(ConnState.Disconnected)
        // Any running mirror is asked to stop, since sendVideo and sendAudio now return false.
        MirrorService.instance?.requestStop()
        if (s != null) {
            // Kapanış paketleri o anki yazımların ardından arka planda gönderilir.
            sender.execute {
                // Taking writeLock again waits out a frame already being written. Commands queued
                // on sender earlier run first, but they now find output null.
                synchronized(writeLock) {
                    if (os != null && ch != null) {
                        try {
                            if (before != null) {
                                // An optional command, such as shutdown's 0x36, goes ahead of the
                                // exit frame on the same channel.
                                ch.write(os, before, EMPTY)
                            }
                            ch.write(os, 0x02, EMPTY)         // çıkış
                            os.flush()
                        } catch (_: IOException) {
                        }
                    }
                }
                // The socket is closed even when the streams were missing or writing failed. This
                // makes readLoop's read fail, and onLost then finds the socket no longer current
                // and does nothing more.
                closeQuietly(s)
            }
        }
    }

    /** Tuş komutu (0x30). Bağlantı yoksa sessizce yutar. */
    fun sendKey(code: Int) {
        // Commands are queued on the single sender thread, so they reach the board in call order
        // and the caller never blocks on the socket. send's false result is discarded. Only the
        // low byte of code is sent, so 300 goes out as 44.
        sender.execute { send(0x30, byteArrayOf(code.toByte())) }
    }

    /** Araç komutu (0x37). */
    fun sendTool(payload: ByteArray) {
        sender.execute { send(0x37, payload) }
    }

    /** Zoom komutu (0x39). */
    fun sendZoom(payload: ByteArray) {
        sender.execute { send(0x39, payload) }
    }

    /** VIDEO_STOP (0x12). */
    fun sendVideoStop() {
        sender.execute { send(0x12, EMPTY) }
    }

    /** Uyku durumu (0x35); ardından okuma zaman aşımı güncellenir (bkz. [readTimeout]). */
    fun sendSleep(asleep: Boolean) {
        // The timeout is updated after the sleep frame on the same sender thread, so the board
        // learns the state before the local read timeout changes. The new value comes from
        // ConnectionService.asleep rather than from asleep.
        sender.execute {
            send(0x35, if (asleep) byteArrayOf(1) else byteArrayOf(0))
            // runCatching swallows the SocketException thrown when the socket is already closed,
            // and a null socket skips the call.
            synchronized(writeLock) { runCatching { socket?.soTimeout = readTimeout() } }
        }
    }

    /** Uykudayken 65 sn, değilse 15 sn. */
    private fun readTimeout(): Int = if (ConnectionService.asleep) 65000 else 15000

    /** Tahta adı (0x34), en fazla 40 karakter. */
    fun sendBoardName(name: String) {
        sender.execute {
            // The cut is 40 UTF-16 chars before encoding, so the payload can exceed 40 bytes. For
            // example, 40 letters such as ğ encode to 80 bytes.
            send(0x34, name.trim().take(40).toByteArray(Charsets.UTF_8))
        }
    }

    /** Dokunuş izni (0x31). */
    fun sendInputState(enabled: Boolean) {
        sender.execute { send(0x31, byteArrayOf(if (enabled) 1 else 0)) }
    }

    /** Gizlilik ayarı (0x32). */
    fun sendPrivacyConfig() {
        sender.execute { send(0x32, privacyConfigPayload()) }
    }

    /** Duraklatma/devam (0x33): u8 kod + i64 LE zaman (µs). */
    fun sendPause(code: Int, atUs: Long) {
        sender.execute {
            // Nine bytes: the low byte of code, then atUs little-endian. For example, code 1 with
            // atUs 1_000_000 gives 01 40 42 0F 00 00 00 00 00.
            val p = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put(code.toByte()).putLong(atUs).array()
            send(0x33, p)
        }
    }

    /** u16 LE tahta gecikmesi (ms). */
    private fun privacyConfigPayload(): ByteArray {
        val v = Controls.boardDelayMs()
        // Only the low 16 bits are sent, little-endian. For example, 1500 ms (0x05DC) becomes DC
        // 05, and larger values lose their high bits.
        return byteArrayOf((v and 0xFF).toByte(), ((v shr 8) and 0xFF).toByte())
    }

    /** Video yapılandırması (0x10): genişlik ve yükseklik (i32 LE), kamera bayrağı, dönüş (0..3). */
    fun sendVideoConfig(width: Int, height: Int, camera: Boolean = false, rotation: Int = 0): Boolean {
        // Ten bytes: width and height as 4-byte little-endian ints, the camera flag, then the
        // rotation masked to 0..3. So rotation 5 is sent as 1, and -1 as 3.
        val p = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(width).putInt(height).put((if (camera) 1 else 0).toByte()).put((rotation and 3).toByte()).array()
        // Unlike most commands, this writes on the caller's thread and returns whether the frame
        // was written.
        return send(0x10, p)
    }

    /** Video dönüşü (0x13), çeyrek tur olarak 0..3. */
    fun sendVideoRotation(quarters: Int) {
        sender.execute { send(0x13, byteArrayOf((quarters and 3).toByte())) }
    }

    /** Video paketi (0x11): [flags u8][ptsUs i64 LE] + veri. Yazım hatasında soket kapatılır. */
    fun sendVideo(flags: Int, ptsUs: Long, data: ByteArray, length: Int): Boolean {
        // The counter is raised before waiting for the lock, so a file chunk that has not yet
        // reached the lock holds back for this frame. It is lowered as soon as the lock is held.
        priorityWaiting.incrementAndGet()
        return synchronized(writeLock) {
            priorityWaiting.decrementAndGet()
            // A missing stream or channel, as after closeCurrent or onLost, returns false without
            // touching the shared header.
            val os = output ?: return@synchronized false
            val ch = channel ?: return@synchronized false
            try {
                // videoHeader is filled in place while writeLock is held, so concurrent callers
                // cannot overwrite each other's header before the write. For example, flags 1 with
                // pts 33_333 gives 01 35 82 00 00 00 00 00 00.
                videoHeader[0] = flags.toByte()
                putLongLE(videoHeader, 1, ptsUs)
                // The header and the first length bytes of data go out as one 0x11 frame, so data
                // may be a larger reused buffer.
                ch.write(os, 0x11, videoHeader, videoHeader.size, data, 0, length)
                os.flush()
                true
            } catch (_: IOException) {
                // Closing the socket makes readLoop fail, and onLost then decides whether to
                // reconnect. The frame itself is not retried.
                socket?.let { closeQuietly(it) }
                false
            }
        }
    }

    /** PCM yansıtma sesi gönderir (0x20): [rate(4) LE + channels(1)] + data. */
    fun sendAudio(pcm: ByteArray, length: Int): Boolean {
        priorityWaiting.incrementAndGet()
        return synchronized(writeLock) {
            priorityWaiting.decrementAndGet()
            val os = output ?: return@synchronized false
            val ch = channel ?: return@synchronized false
            try {
                // With these constants, every audio header is the same five bytes: 80 BB 00 00
                // (48000) followed by 02.
                putIntLE(audioHeader, 0, AUDIO_RATE)
                audioHeader[4] = AUDIO_CHANNELS.toByte()
                ch.write(os, 0x20, audioHeader, audioHeader.size, pcm, 0, length)
                os.flush()
                true
            } catch (_: IOException) {
                socket?.let { closeQuietly(it) }
                false
            }
        }
    }

    /** TX_OFFER (0x40) — [id(4) size(8) nameLen(2)][name]; ad en fazla 1000 bayt. */
    fun sendFileOffer(id: Int, size: Long, name: String): Boolean {
        // The name is cut after UTF-8 encoding and the length field holds nb.size. For example, a
        // 12-byte name gives a 26-byte payload.
        val nb = name.toByteArray(Charsets.UTF_8).let { if (it.size > 1000) it.copyOf(1000) else it }
        val p = ByteBuffer.allocate(14 + nb.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(id).putLong(size).putShort(nb.size.toShort()).put(nb).array()
        return send(0x40, p)
    }

    /** TX_CHUNK (0x41) — [id(4)][data]. Bekleyen video/ses yazımlarına öncelik verir. */
    private val fileHeader = ByteArray(4)
    /**
     * Before requesting the lock, the caller sleeps in 1 ms steps while any video or audio writer
     * is waiting. The check is made only before the lock is requested, and the sleeping happens on
     * the caller's thread.
     */
    fun sendFileChunk(id: Int, data: ByteArray, length: Int): Boolean {
        // Video/ses yazımı bekliyorsa sıra onlara bırakılır.
        while (priorityWaiting.get() > 0) Thread.sleep(1)
        return synchronized(writeLock) {
            val os = output ?: return@synchronized false
            val ch = channel ?: return@synchronized false
            try {
                // fileHeader is reused under writeLock like the media headers. The frame is the
                // 4-byte id followed by the first length bytes of data.
                putIntLE(fileHeader, 0, id)
                ch.write(os, 0x41, fileHeader, 4, data, 0, length)
                os.flush()
                true
            } catch (_: IOException) {
                socket?.let { closeQuietly(it) }
                false
            }
        }
    }

    /** TX_END (0x42) — [id(4)]. */
    fun sendFileEnd(id: Int): Boolean = send(0x42, idBytes(id))

    /** TX_CANCEL (0x43) — [id(4)]. */
    fun sendFileCancel(id: Int): Boolean = send(0x43, idBytes(id))

    /**
     * Four-byte little-endian id shared by the end and cancel frames. For example, id 7 becomes 07
     * 00 00 00.
     */
    private fun idBytes(id: Int): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id).array()

    /**
     * Common path for whole-payload frames. It returns false when there is no live channel or the
     * write fails. On a failed write it also closes the socket, so readLoop ends and onLost takes
     * over.
     */
    private fun send(type: Int, payload: ByteArray): Boolean = synchronized(writeLock) {
        val os = output ?: return@synchronized false
        val ch = channel ?: return@synchronized false
        try {
            ch.write(os, type, payload)
            os.flush()
            true
        } catch (_: IOException) {
            socket?.let { closeQuietly(it) }
            false
        }
    }

    /**
     * Publishes the state and then notifies each dependent service on the calling thread. This may
     * be the worker, reconnect, readLoop, sender or a UI thread.
     */
    private fun setState(s: ConnState) {
        _state.value = s
        when (s) {
            is ConnState.Connected -> {
                UsageStats.onConnected(currentBoardId)
                // ScreenZoom.query is skipped while the Connected value marks a reconnect in
                // progress.
                if (!s.reconnecting) ScreenZoom.query()
            }
            is ConnState.Connecting -> Unit
            is ConnState.Disconnected,
            is ConnState.Failed,
            -> {
                // Both Disconnected and Failed tear down usage timing, class tools, zoom and the
                // camera stream; Connecting changes none of them.
                UsageStats.onDisconnected()
                ClassTools.onDisconnected()
                ScreenZoom.onDisconnected()
                CameraStream.close()
            }
        }
        // FileSender gets two flags: whether the link is fully usable, and whether it is Connected
        // at all, which stays true while reconnecting.
        FileSender.onConnectionChanged(s is ConnState.Connected && !s.reconnecting, s is ConnState.Connected)
        // Bağlıyken bağlantı servisi çalışır.
        if (s is ConnState.Connected) ConnectionService.start() else ConnectionService.stop()
        // Only Failed releases the board Wi‑Fi here; explicit disconnects release it in disconnect
        // and shutdownBoard.
        if (s is ConnState.Failed) DirectWifi.release()
        Notifier.update()   // bağlantı durumu bildirimde yansısın
    }

    /** Host'ları sırayla dener; ilk bağlanan soketi ve host'u döndürür. */
    private fun open(hosts: List<String>, port: Int): Pair<Socket, String> {
        // Only the last failure is kept, as the cause of the thrown exception. start and reconnect
        // always pass at least one host.
        var lastError: IOException? = null
        for (host in hosts) {
            val socket = Socket()
            try {
                // Birden çok host varsa her biri için daha kısa beklenir.
                socket.connect(InetSocketAddress(host, port), if (hosts.size > 1) 2500 else 5000)
                // The first host that accepts wins, so list order sets preference. Three
                // unreachable hosts can cost up to 7.5 s before the IOException.
                return socket to host
            } catch (e: IOException) {
                closeQuietly(socket)
                lastError = e
            }
        }
        throw IOException(
            "Tahtaya ulaşılamadı. Telefon ve tahta aynı ağda mı?",
            lastError,
        )
    }

    /**
     * sid comes from the 0x99 frame and secret from keys.resume. reconnect sends sid as the 8-byte
     * extra and secret as the password.
     */
    private class Resume(val sid: Long, val secret: ByteArray)

    /** Tahtanın oturumu sonlandırdığını bildiren hata; yeniden bağlanmayı keser. */
    private class SessionExpired : IOException("Tahta oturumu sonlandırdı. Yeniden bağlanın.")

    /** Eşleşmede yanlış PIN/kod hatası. */
    private class WrongPin : IOException(
        "Eşleşilemedi: PIN yanlış veya tahtadaki QR kodu bu arada değişti. " +
            "Güncel QR kodunu okutup yeniden deneyin.",
    )

    /**
     * Describes the first plain frame. Mode 0 pairs with the QR password, 2 logs in with phoneId
     * and the stored secret, and 1 resumes with the session id; pending is set only when pairing.
     */
    private class Hello(val mode: Int, val extra: ByteArray, val password: ByteArray, val pending: PairedBoard?)

    private sealed interface Auth {
        /** QR'dan gelen parola + eşleşme bilgisi. */
        class Pair(val password: ByteArray, val pending: PairedBoard) : Auth
        /** Eşleşmiş tahtanın kalıcı sırrıyla giriş. */
        class Login(val board: PairedBoard) : Auth
    }

    /**
     * Carries what session needs after the key exchange: the buffered input that readLoop keeps
     * reading, the encrypted channel and the board name from 0x98.
     */
    private class Handshake(
        val input: DataInputStream,
        val channel: Secure.Channel,
        val boardName: String,
    )

    /**
     * Runs on the worker thread started by start. Failures are reported only while attempt still
     * equals my, so an attempt cancelled by closeCurrent or a newer start exits silently.
     */
    private fun run(my: Int, hosts: List<String>, port: Int, auth: Auth, teacherName: String) {
        val (socket, usedHost) = try {
            open(hosts, port)
        } catch (e: IOException) {
            if (attempt.get() != my) return
            setState(ConnState.Failed(e.message ?: "Tahtaya ulaşılamadı"))
            return
        }
        /**
         * When pairing, the host that answered is put first in the pending board's list, so the
         * record saved on 0x9B starts with a reachable address.
         */
        val hello = when (auth) {
            is Auth.Pair -> Hello(
                mode = 0,
                extra = EMPTY,
                password = auth.password,
                pending = auth.pending.copy(hosts = (listOf(usedHost) + auth.pending.hosts).distinct()),
            )
            is Auth.Login -> Hello(mode = 2, extra = auth.board.phoneId, password = auth.board.secret, pending = null)
        }
        /**
         * A null result means the attempt was cancelled during the handshake, and handshake has
         * already closed the socket.
         */
        val handshake = try {
            handshake(my, socket, hello, teacherName)
        } catch (e: IOException) {
            closeQuietly(socket)
            if (attempt.get() == my) {
                // Failed also carries whether the error was WrongPin.
                setState(ConnState.Failed(e.message ?: "Bağlantı hatası", e is WrongPin))
            }
            return
        } ?: return   // kurulurken iptal edildi

        /* Çalışan host en öne alınır; en fazla 6 host saklanır. */
        currentBoardId?.let { id ->
            PairedBoards.update(id) { board ->
                board.copy(hosts = (listOf(usedHost) + board.hosts).distinct().take(6))
            }
        }
        connectedAt = System.currentTimeMillis()
        /**
         * session blocks in readLoop until the link drops, so this thread ends up calling onLost
         * and possibly spawning the reconnect thread.
         */
        session(socket, usedHost, handshake, resumed = false)
    }

    /** PAKE el sıkışmasını yapar ve şifreli kanalı kurar. Bu arada iptal edildiyse null döner. */
    private fun handshake(my: Int, socket: Socket, hello: Hello, teacherName: String): Handshake? {
        // Nagle's algorithm is off so small command frames leave at once. The 10 s timeout covers
        // only the handshake and is replaced by readTimeout once it succeeds.
        socket.tcpNoDelay = true
        socket.soTimeout = 10_000
        // Each stream is created once per socket and passed on: the input to readLoop through
        // Handshake and the output as the shared output. This way, bytes the buffer has read ahead
        // are not lost.
        val input = DataInputStream(socket.getInputStream().buffered(64 * 1024))
        val output = BufferedOutputStream(socket.getOutputStream(), 256 * 1024)
        val spake = Secure.Spake(hello.password)
        // Frame 0x01 holds a 2-byte little-endian 3, the mode byte, the mode's extra and the
        // key-exchange message. Exactly 65 bytes are reserved for the message, so a longer one
        // would throw BufferOverflowException.
        writePlain(
            output,
            0x01,
            ByteBuffer.allocate(3 + hello.extra.size + 65).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(3.toShort())
                .put(hello.mode.toByte())
                .put(hello.extra)
                .put(spake.message)
                .array(),
        )

        // A 0x82 reply at either step is a refusal decoded with the mode, so only pairing turns
        // code 1 into WrongPin. Any other unexpected type aborts.
        val first = readPlain(input)
        if (first.first == 0x82) throw failure(first.second, hello.mode)
        if (first.first != 0x83) throw IOException("Tahtadan beklenmeyen yanıt")
        // The board's 0x83 payload completes the exchange. The phone proves its key in 0x05 and
        // checks the board's proof from 0x81 with keys.verify before any encrypted frame is sent.
        val keys = spake.finish(first.second)
        writePlain(output, 0x05, keys.confirm)
        val second = readPlain(input)
        if (second.first == 0x82) throw failure(second.second, hello.mode)
        if (second.first != 0x81) throw IOException("Tahtadan beklenmeyen yanıt")
        if (!keys.verify(second.second)) {
            throw IOException("Tahta doğrulanamadı. Ağda bir sorun olabilir; yeniden deneyin.")
        }

        val secure = Secure.Channel(keys)
        // The first encrypted frame carries the teacher name; the board then answers with
        // encrypted frames read below.
        secure.write(output, 0x06, teacherName.toByteArray(Charsets.UTF_8))
        output.flush()

        var boardName: String? = null
        var sid: Long? = null
        do {
            val (type, payload) = secure.read(input)
            when (type) {
                0x98 -> boardName = String(payload, Charsets.UTF_8).also { name ->
                    currentBoardId?.let { id -> PairedBoards.update(id) { it.copy(name = name) } }
                }
                0x99 -> if (payload.size >= 8) {
                    // The first 8 bytes are read as a little-endian long; a shorter payload is
                    // ignored and leaves sid null.
                    sid = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).long
                }
                0x9B -> hello.pending?.let { pending ->
                    if (payload.size >= 64) {
                        // Bytes 0..15 become the hex board id, 16..31 the phone id and 32..63 the
                        // secret used later by Login. Payloads under 64 bytes, or any 0x9B during
                        // login or resume, are ignored.
                        val board = pending.copy(
                            id = PairedBoards.hex(payload.copyOfRange(0, 16)),
                            phoneId = payload.copyOfRange(16, 32),
                            secret = payload.copyOfRange(32, 64),
                        )
                        PairedBoards.save(board)   // yeni eşleşme kaydedilir
                        // From here on, 0x98 and 0x9C updates and the host reordering in run go to
                        // the new id.
                        currentBoardId = board.id
                    }
                }
                0x9C -> onWifiInfo(payload)
                // Decoded without a mode, so code 1 here gives the generic refusal text rather
                // than WrongPin.
                0x82 -> throw failure(payload)
            }
        } while (boardName == null)

        val id = sid ?: throw IOException("Tahtadan oturum bilgisi gelmedi")
        // After this, readLoop throws SocketTimeoutException, which session handles as an
        // IOException, if the board stays silent for 15 s, or 65 s while asleep.
        socket.soTimeout = readTimeout()
        synchronized(writeLock) {
            if (attempt.get() != my) {   // iptal edildiyse bu soket yaşamasın
                closeQuietly(socket)
                return null
            }
            // The fields and the token are installed in one locked block, so send and closeCurrent
            // see either the whole new session or none of it.
            this.socket = socket
            this.output = output
            channel = secure
            token = Resume(id, keys.resume)
        }
        return Handshake(input, secure, boardName)
    }

    /**
     * Maps the first payload byte to an exception, and an empty payload counts as code 0. mode
     * defaults to -1, so only the pairing handshake can yield WrongPin.
     */
    private fun failure(payload: ByteArray, mode: Int = -1): IOException {
        val code = payload.firstOrNull()?.toInt() ?: 0
        return when {
            // This is the only error that reconnect treats as final before its deadline.
            code == 4 -> SessionExpired()
            code == 1 && mode == 0 -> WrongPin()
            /* Çok fazla yanlış PIN: kalan süre (sn, u16 LE) dakikaya yuvarlanır; yoksa 60 sn. */
            code == 7 -> {
                val sec = if (payload.size >= 3) {
                    ((payload[1].toInt() and 0xFF)) or ((payload[2].toInt() and 0xFF) shl 8)
                } else 60
                // For example, bytes 07 5B 00 give 91 s, which rounds up to 2 minutes; a short
                // payload gives 60 s, which is 1 minute.
                val dk = (sec + 59) / 60
                IOException(
                    "Çok fazla yanlış PIN denendi. Tahtaya $dk dakika sonra yeniden eşleşebilirsiniz; " +
                        "tahtadaki QR kodu da yenilendi.",
                )
            }
            else -> IOException(failReason(code))
        }
    }

    /* Wi‑Fi bilgisi: [ssidLen u8][ssid][şifre]. Kısa çerçeve yok sayılır. */
    private fun onWifiInfo(p: ByteArray) {
        // The password is everything after the ssid and may be empty. For example, 03 61 62 63
        // followed by two bytes gives ssid "abc" and a two-byte password.
        val n = (p.firstOrNull() ?: return).toInt() and 0xFF
        if (p.size < 1 + n) return
        val ssid = String(p, 1, n, Charsets.UTF_8)
        val pw = String(p, 1 + n, p.size - 1 - n, Charsets.UTF_8)
        currentBoardId?.let { id -> PairedBoards.update(id) { it.copy(ssid = ssid, wifiPassword = pw) } }
    }

    /**
     * Plain frame used before keys exist: type byte, 4-byte little-endian length, then the
     * payload. For example, the 68-byte pairing hello starts 01 44 00 00 00. Each frame is
     * flushed, since the handshake waits for a reply.
     */
    private fun writePlain(output: OutputStream, type: Int, payload: ByteArray) {
        output.write(ByteArray(5).also {
            it[0] = type.toByte()
            putIntLE(it, 1, payload.size)
        })
        output.write(payload)
        output.flush()
    }

    /**
     * Lengths outside 0..4096 are rejected before allocation. A stream that ends early throws
     * EOFException from readFully.
     */
    private fun readPlain(input: DataInputStream): Pair<Int, ByteArray> {
        val type = input.readUnsignedByte()
        val len = ByteBuffer.wrap(ByteArray(4).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN).int
        if (len < 0 || len > 4096) throw IOException("Geçersiz mesaj")
        val payload = ByteArray(len)
        input.readFully(payload)
        return type to payload
    }

    /**
     * Touch and privacy settings are written before Connected is published. readLoop then blocks
     * until an exception. EOFException is caught first because it is itself an IOException, so a
     * clean close gets its own message.
     */
    private fun session(socket: Socket, useHost: String, handshake: Handshake, resumed: Boolean) {
        val boardName = handshake.boardName
        try {
            /* Oturum başında dokunuş izni ve gizlilik ayarı tahtaya bildirilir. */
            send(0x31, byteArrayOf(if (Controls.touchEnabled.value) 1 else 0))
            send(0x32, privacyConfigPayload())
            if (resumed) {
                // Yeniden bağlanınca uyku, duraklatma ve yansıma durumu tahtaya yeniden bildirilir.
                if (ConnectionService.asleep) send(0x35, byteArrayOf(1))
                val svc = MirrorService.instance
                if (MirrorService.running.value && svc != null) {
                    // The pause time sent is the moment of resumption, taken from System.nanoTime
                    // in microseconds.
                    if (svc.paused) sendPause(svc.pauseCode, System.nanoTime() / 1000)
                    svc.applyStreamSettings()
                } else if (!CameraStream.resendConfig()) {
                    send(0x12, EMPTY)   // yansıma da kamera da yoksa önizlemeyi kapat
                }
            }
            // Published only after the setup frames are written, so services reacting to it send
            // on a configured session.
            setState(ConnState.Connected(host = useHost, boardName = boardName))
            // The ping thread is tied to this socket and stops once another socket replaces it.
            startPing(socket)
            readLoop(handshake.input, handshake.channel)
        } catch (e: EOFException) {
            onLost(socket, "Tahta bağlantıyı kapattı")
        } catch (e: IOException) {
            onLost(socket, e.message ?: "Bağlantı hatası")
        }
    }

    // --- yeniden bağlanma ---

    /** Kopunca kalıcı oturum anahtarıyla yeniden bağlanmayı dener: önce son host, sonra diğerleri. */
    private fun reconnect(my: Int, token: Resume, target: Target, last: String) {
        // Loops until success, cancellation or the deadline. Each round tries the last host first,
        // then the others, resuming the old session id in mode 1, and sleeps 1.5 s between rounds.
        // With one host that refuses at once, about 36 rounds fit.
        val deadline = System.currentTimeMillis() + RESUME_WINDOW_MS
        val hosts = ArrayList<String>().apply {
            add(last)
            target.hosts.forEach { if (it != last) add(it) }
        }
        // The deadline is checked only here, so a round started just before it can finish after 55
        // s.
        while (attempt.get() == my && System.currentTimeMillis() < deadline) {
            var handshake: Handshake? = null
            var connected: Pair<Socket, String>? = null
            try {
                connected = open(hosts, target.port)
            } catch (_: IOException) {
                // Tahta henüz ağa dönmemiş olabilir; süre bitene dek denenir.
            }
            if (connected != null) {
                val (socket, useHost) = connected
                try {
                    val idBytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(token.sid).array()
                    handshake = handshake(
                        my,
                        socket,
                        Hello(mode = 1, extra = idBytes, password = token.secret, pending = null),
                        target.teacherName,
                    )
                } catch (e: SessionExpired) {
                    // The board has dropped the session, so further rounds cannot succeed. giveUp
                    // reports it unless this reconnect was cancelled meanwhile.
                    closeQuietly(socket)
                    if (attempt.get() == my) giveUp(e.message!!)
                    return
                } catch (_: IOException) {
                    // Any other failure, including another refusal code, just closes this socket
                    // and waits for the next round.
                    closeQuietly(socket)
                }
                if (handshake != null) {
                    Log.i("BoardConnection", "Tahtaya yeniden bağlanıldı")
                    // The new session runs on this reconnect thread. If it drops again, onLost
                    // starts another reconnect with a fresh 55 s window.
                    session(socket, useHost, handshake, resumed = true)
                    return
                }
                // A null handshake without an exception means cancellation, so the loop stops
                // without sleeping.
                if (attempt.get() != my) return
            }
            try {
                Thread.sleep(RESUME_RETRY_MS)
            } catch (_: InterruptedException) {
                // An interrupt ends the loop without reporting Failed.
                return
            }
        }
        // Only a still-current generation reports the timeout; a cancelled one leaves the state to
        // whoever cancelled it.
        if (attempt.get() == my) {
            giveUp("Tahtaya yeniden bağlanılamadı. Telefon ve tahta aynı ağda mı?")
        }
    }

    /**
     * Clears the token so no later onLost can resume, stops mirroring, and publishes Failed, which
     * in setState also releases the board Wi‑Fi.
     */
    private fun giveUp(message: String) {
        token = null
        MirrorService.instance?.requestStop()
        setState(ConnState.Failed(message))
    }

    // --- komut yolu ---

    private fun readLoop(input: DataInputStream, channel: Secure.Channel) {
        // Never returns normally; it ends only when channel.read throws, and session turns that
        // into onLost. Unknown types are ignored, and short payloads are skipped case by case.
        while (true) {
            val (type, payload) = channel.read(input)
            when (type) {
                0x90 -> if (payload.size >= 10) {
                    // Tahtadan gelen dokunuş; 14 bayt ve üstünde tahta zamanı (u32 LE ms) da vardır.
                    val bb = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
                    // payload[0] is passed signed and payload[1] unsigned, followed by
                    // little-endian floats at offsets 2 and 6. The optional time is unsigned, so
                    // FF FF FF FF becomes 4294967295 rather than -1.
                    TouchService.instance?.onBoardTouch(
                        payload[0].toInt(), payload[1].toInt() and 0xFF, bb.getFloat(2), bb.getFloat(6),
                        if (payload.size >= 14) bb.getInt(10).toLong() and 0xFFFFFFFFL else null,
                    )
                }
                0x91 -> {
                    // An empty payload skips just this frame through continue; the loop keeps
                    // running.
                    val code = payload.firstOrNull()?.toInt() ?: continue
                    TouchService.instance?.onNav(code)
                }
                0x92 -> {
                    // Tahta yeni anahtar kare istiyor.
                    MirrorService.instance?.requestKeyFrame()
                    CameraStream.requestKeyFrame()
                }
                0x93 -> {
                    // Tahta yansımanın durmasını istiyor.
                    MirrorService.instance?.requestStop()
                    CameraStream.close()
                }
                0x94 -> ReceivedFiles.handle(payload)
                // The three file-transfer replies are passed on with their type so FileSender can
                // tell them apart.
                0x95, 0x96, 0x97 -> FileSender.onReply(type, payload)
                0x98 -> {
                    // The name is always saved to the paired board, but it is republished only if
                    // the state is still Connected.
                    val name = String(payload, Charsets.UTF_8)
                    currentBoardId?.let { id -> PairedBoards.update(id) { it.copy(name = name) } }
                    (_state.value as? ConnState.Connected)?.let { c ->
                        setState(c.copy(boardName = name))
                    }
                }
                0x9C -> onWifiInfo(payload)
                0x9D -> {
                    // As with 0x91, an empty payload skips only this frame.
                    val mode = payload.firstOrNull()?.toInt() ?: continue
                    ClassTools.onBoardClosed(mode)
                }
                0x9F -> ScreenZoom.onState(payload)
            }
        }
    }

    /**
     * One ping thread per session. It stops when the socket field no longer points at this socket
     * or a ping write fails; on a failed write, send also closes the socket.
     */
    private fun startPing(socket: Socket) {
        thread(isDaemon = true, name = "tahta-ping") {
            /* Bu soket güncel kaldıkça ve yazım başarılı oldukça 2 sn'de bir ping (0x03). */
            while (synchronized(writeLock) { this.socket === socket } && send(0x03, EMPTY)) {
                try {
                    Thread.sleep(2000L)
                } catch (_: InterruptedException) {
                    return@thread
                }
            }
        }
    }

    private fun onLost(socket: Socket, message: String) {
        /* Yalnız güncel bağlantının kopması yeniden bağlanmayı başlatır veya hatayı bildirir. */
        val wasCurrent = synchronized(writeLock) {
            // Clearing socket and output under the lock makes every send return false and stops
            // the ping thread at its next check.
            if (this.socket === socket) {
                this.socket = null
                output = null
                true
            } else {
                false
            }
        }
        closeQuietly(socket)
        if (!wasCurrent) return
        val current = _state.value
        val token = token
        val target = target
        // Reconnect needs a token, a target and a state that was Connected; otherwise the drop is
        // final and giveUp reports the message.
        if (token == null || target == null || current !is ConnState.Connected) {
            giveUp(message)
            return
        }
        Log.i("BoardConnection", "Bağlantı koptu ($message); yeniden bağlanılıyor")
        setState(current.copy(reconnecting = true))
        // The reconnect thread reuses the current generation without raising it, so any
        // closeCurrent or start made while it runs cancels it.
        val my = attempt.get()
        thread(isDaemon = true, name = "yeniden-baglanma") {
            // current.host, the host of the lost session, is tried first.
            reconnect(my, token, target, current.host)
        }
    }

    /**
     * Gives texts for codes that failure does not handle itself. Codes 4 and 7 never reach here,
     * and code 1 does so only outside pairing.
     */
    private fun failReason(code: Int): String {
        return when (code) {
            1 -> "Tahta bu telefonu doğrulayamadı. Tahtadaki QR kodunu \"Tahta ekle\" ile yeniden okutun."
            2 -> "Tahta şu an başka bir öğretmene bağlı"
            3 -> "Uygulama sürümleri uyumsuz; telefondaki ve tahtadaki uygulamayı güncelleyin"
            5 -> "Bu tahtadaki eşleşmeler silinmiş. Tahtadaki QR kodunu \"Tahta ekle\" ile yeniden okutun."
            6 -> "Tahtadaki QR kodu bu arada değişti. Tahtadaki güncel QR kodunu yeniden okutun."
            else -> "Tahta bağlantıyı reddetti"
        }
    }

    private fun closeQuietly(socket: Socket) {
        try {
            socket.close()
        } catch (_: IOException) {
        }
    }

    /**
     * Written into every 0x20 header: AUDIO_RATE as a 4-byte little-endian int and AUDIO_CHANNELS
     * as one byte.
     */
    const val AUDIO_RATE = 48_000
    const val AUDIO_CHANNELS = 2
    /**
     * Reconnect stops trying 55 s after onLost starts it and pauses 1.5 s between rounds.
     */
    private const val RESUME_WINDOW_MS = 55_000L
    private const val RESUME_RETRY_MS = 1_500L

    private fun putIntLE(b: ByteArray, off: Int, v: Int) {
        // Writes the lowest byte first, so 0x01020304 becomes 04 03 02 01.
        for (i in 0..3) b[off + i] = (v ushr (i * 8)).toByte()
    }

    private fun putLongLE(b: ByteArray, off: Int, v: Long) {
        // Same order over eight bytes, so -1 becomes eight FF bytes.
        for (i in 0..7) b[off + i] = (v ushr (i * 8)).toByte()
    }

    // Her pakette yeniden ayrılmasın diye tekrar kullanılan başlıklar.
    private val audioHeader = ByteArray(5)
    /**
     * Both headers are shared by all callers and filled only while writeLock is held.
     */
    private val videoHeader = ByteArray(9)              // [u8 flags][i64 LE PTS µs]
    /* Bekleyen video/ses yazımı sayısı; dosya parçaları bunlar bitene dek bekler. */
    private val priorityWaiting = AtomicInteger()
}
