/*
 * Keeps a list of picked files as a StateFlow and sends the queued ones to the board, one at a
 * time, on a single daemon worker thread. add reads each file's name and size, marks unsized,
 * oversized or blocked files Failed up front, and then calls kick. kick starts the worker only
 * while connected and while some item is Queued. For each item, send offers the file, waits for an
 * accept reply, streams it in chunks, sends the end marker and waits for a final reply. Replies
 * arrive through onReply into a blocking queue, and onConnectionChanged pushes a type -1 reply
 * there to wake a waiting worker.
 */
package tr.pelverel.ogretmen

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.compose.ui.graphics.Color
import java.io.IOException
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Tahtaya dosya gönderme işi.
 *
 * Dosyalar sıraya alınır ve tek bir worker iş parçacığı tarafından sırayla
 * gönderilir.
 */
object FileSender {

    /**
     * 250 MiB, that is 262,144,000 bytes; the message add shows for larger files matches the one
     * rejectReason gives for board reason 1.
     */
    const val MAX_SIZE = 250L * 1024 * 1024

    /**
     * Size of each read and each sendFileChunk; the cancel, reply and throttle checks run once per
     * chunk, so a removal waits for at most one chunk.
     */
    private const val CHUNK = 64 * 1024

    // Yayın sürerken gönderim hızı bu sınırla kısılır.
    private const val RATE_WHILE_MIRRORING = 1_500_000L // bayt/sn

    // Tahtaya gönderilmeyen dosya uzantıları.
    private val BLOCKED = setOf(
        "exe", "com", "bat", "cmd", "ps1", "psm1", "psd1", "vbs", "vbe", "js", "jse", "wsf",
        "wsh", "msi", "msp", "mst", "scr", "pif", "lnk", "reg", "hta", "cpl", "jar", "dll",
        "sys", "inf", "scf", "url", "appx", "appxbundle", "msix", "msixbundle", "appinstaller",
        "application", "gadget", "sh",
    )

    private const val TAG = "FileSender"

    /**
     * The data objects are compared by identity (===) everywhere; Failed carries the message shown
     * to the user.
     */
    sealed interface Status {
        data object Queued : Status
        data object Sending : Status
        data object Done : Status
        data class Failed(val message: String) : Status
    }

    /**
     * key is the list identity given by add from nextKey, while send takes a fresh protocol id
     * from nextId on each attempt, so a retried item reaches the board under a new id.
     */
    data class Item(
        val key: Long,
        val uri: Uri,
        val name: String,
        val size: Long,
        val sent: Long = 0,
        val status: Status = Status.Queued,
    )

    /**
     * Writers use update, so changes from the UI thread and the worker thread are applied
     * atomically; the worker re-finds items by key because its own snapshot may be stale.
     */
    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items.asStateFlow()

    /**
     * Guards worker, nextId and nextKey.
     */
    private val lock = Any()
    private var worker: Thread? = null
    private var nextId = 1
    private var nextKey = 1L

    /**
     * These flags are written by onConnectionChanged and remove and read by the worker thread
     * without taking the lock.
     */
    @Volatile private var connected = false
    @Volatile private var sessionAlive = false
    /**
     * Key of the Sending item the user asked to remove; send resets it at the start of each
     * attempt and checks it before every chunk and after the final wait.
     */
    @Volatile private var cancelKey: Long? = null

    /** Küçük harfe çevrilmiş uzantıyı döner; Türkçe harfler sorun çıkarmasın
     *  diye Locale.ROOT küçültme kullanılır. */
    fun extension(name: String): String {
        // No dot, a leading dot only, or a trailing dot all give an empty extension; for example
        // "Ödev.PDF" gives "pdf" and ".profile" gives "".
        val dot = name.lastIndexOf('.')
        return if (dot <= 0 || dot == name.length - 1) "" else name.substring(dot + 1).lowercase(Locale.ROOT)
    }

    /** Uzantıya göre dosya türünün rengini döner. */
    fun kindColor(name: String): Color = when (extension(name)) {
        "doc", "docx", "odt", "rtf", "docm" -> Color(0xFF2563EB)
        "xls", "xlsx", "csv", "ods", "xlsm" -> Color(0xFF16A34A)
        "ppt", "pptx", "odp", "pps", "ppsx", "key", "pptm" -> Color(0xFFEA580C)
        "pdf" -> Color(0xFFDC2626)
        "zip", "rar", "7z", "gz", "tar" -> Color(0xFF64748B)
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "svg", "tif", "tiff" -> Color(0xFF9333EA)
        "mp4", "mkv", "mov", "avi", "webm", "wmv", "m4v", "3gp" -> Color(0xFFBE123C)
        "mp3", "wav", "m4a", "aac", "flac", "ogg", "wma", "opus" -> Color(0xFF0D9488)
        else -> Color(0xFF6B7280)
    }

    /**
     * Sizes under 1 MB use integer division, so 1536 bytes shows as "1 KB"; the Turkish locale
     * writes 1,572,864 bytes as "1,5 MB" with a comma.
     */
    fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> String.format(Locale.forLanguageTag("tr"), "%.1f MB", bytes / (1024.0 * 1024.0))
    }

    /** Kuyruğa ekler ve URI'lerin kalıcı okuma iznini almaya çalışır.
     *  Gönderilebilecek dosya sayısını döndürür. */
    fun add(uris: List<Uri>): Int {
        // Runs on the caller's thread and does one provider query per URI, plus a descriptor open
        // when the size is missing.
        val cr = PelveRelApp.context.contentResolver
        // distinct drops duplicates only within this call; a URI already in the list from an
        // earlier call is added again under a new key.
        val added = uris.distinct().map { uri ->
            try {
                cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: SecurityException) {
                // Kalıcı izin verilmiyorsa geçici izinle devam edilir.
            }
            var name: String? = null
            var size: Long? = null
            try {
                // A failed query is only logged, which leaves name and size null so the fallbacks
                // below apply.
                cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                    ?.use { c ->
                        if (c.moveToFirst()) {
                            name = c.getString(0)
                            // Boyut yoksa ya da negatifse dosya tanımlayıcısından sorulur.
                            if (!c.isNull(1)) size = c.getLong(1)
                        }
                    }
            } catch (e: Exception) {
                Log.w(TAG, "Dosya bilgisi okunamadı: $uri", e)
            }
            // A blank or missing name falls back to the text after the last '/' of the last path
            // segment, and then to "dosya".
            val displayName = name?.takeIf { it.isNotBlank() }
                ?: uri.lastPathSegment?.substringAfterLast('/') ?: "dosya"
            val queriedSize = size
            // A missing or negative SIZE value falls back to the descriptor length; an unknown
            // length (-1) is turned into null here as well.
            val fileSize = if (queriedSize != null && queriedSize >= 0) queriedSize else try {
                cr.openAssetFileDescriptor(uri, "r")?.use { fd ->
                    fd.length.takeIf { it >= 0 }
                }
            } catch (_: Exception) {
                null
            }

            // The order of the checks decides the message: unknown size first, then the size
            // limit, then the extension, so a 300 MB .exe reports the size message.
            val status = when {
                fileSize == null -> Status.Failed("Dosyanın boyutu okunamadı")
                fileSize > MAX_SIZE -> Status.Failed("250 MB'tan büyük dosyalar gönderilemez")
                extension(displayName) in BLOCKED -> Status.Failed("Bu dosya türü tahtaya gönderilemez")
                else -> null
            }
            // Rejected files are still listed so the user can see why; an unknown size is stored
            // as 0. The lock keeps keys unique if add runs on two threads.
            synchronized(lock) {
                Item(
                    nextKey++,
                    uri,
                    displayName,
                    fileSize ?: 0L,
                    0,
                    status ?: Status.Queued,
                )
            }
        }
        _items.update { it + added }
        kick()
        // Only files that entered as Queued are counted, not those marked Failed above.
        return added.count { it.status === Status.Queued }
    }

    fun remove(key: Long) {
        // Items in any state other than Sending are dropped at once; a Sending item is left for
        // the worker, which acts on cancelKey at its next chunk or after its final wait.
        val item = _items.value.find { it.key == key } ?: return
        // Gönderilmekte olan dosyayı worker kendisi iptal edip listeden çıkarır.
        if (item.status === Status.Sending) cancelKey = key
        else _items.update { list -> list.filter { it.key != key } }
    }

    /** Yalnız sırada bekleyen dosyaları siler; gönderilen, biten ve başarısız
     *  olanlar listede kalır. */
    fun clearQueued() {
        _items.update { list ->
            list.filter {
                it.status !== Status.Queued
            }
        }
    }

    fun onConnectionChanged(linkUp: Boolean, sessionAlive: Boolean) {
        // The old value is read before it is overwritten, so the wake-up reply is queued only when
        // the link goes from up to down, not on repeated down reports.
        val wasUp = connected
        connected = linkUp
        this.sessionAlive = sessionAlive
        if (linkUp) kick()
        // Bağlantı koptuysa yanıt bekleyen worker'a haber verilir.
        else if (wasUp) replies.offer(Reply(-1, -1, 0))
        // Oturum bittiyse gönderilmiş dosyalar listeden düşer.
        if (!sessionAlive) _items.update { list ->
            list.filter {
                it.status !== Status.Done
            }
        }
    }

    /** Oturum sürüyorsa dosya baştan gönderilmek üzere sıraya döner, yoksa
     *  başarısız sayılır. */
    private fun interrupted(item: Item) {
        // The reset item keeps its place in the list, and work picks the first Queued item, so it
        // is retried before later files, either by the running worker or by the next kick.
        if (sessionAlive) {
            Log.i(TAG, "${item.name}: bağlantı koptu, yeniden bağlanınca baştan gönderilecek")
            set(item.key) { it.copy(sent = 0, status = Status.Queued) }
        } else fail(item, "Bağlantı koptu")
    }

    // Tahta yanıtları onReply ile gelir, aktarım iş parçacığı bekler.
    private class Reply(val type: Int, val id: Int, val reason: Int)
    /**
     * Unbounded; send clears it before each offer so replies left from an earlier attempt are not
     * mistaken for this one.
     */
    private val replies = LinkedBlockingQueue<Reply>()

    fun onReply(type: Int, payload: ByteArray) {
        /**
         * Shorter payloads are ignored. For example, bytes 07 00 00 00 03 give id 7 and reason 3.
         */
        if (payload.size < 4) return
        // İlk 4 bayt little-endian dosya kimliği, 5. bayt varsa ret sebebi.
        val id = (payload[0].toInt() and 0xFF) or
            ((payload[1].toInt() and 0xFF) shl 8) or
            ((payload[2].toInt() and 0xFF) shl 16) or
            ((payload[3].toInt() and 0xFF) shl 24)
        replies.offer(
            Reply(
                type,
                id,
                payload.getOrNull(4)?.toInt()?.and(0xFF) ?: 0,
            ),
        )
    }

    private fun kick() {
        // Checking and claiming the worker slot under one lock lets at most one worker start; the
        // service is started only when a thread was actually created, because both early returns
        // leave kick.
        synchronized(lock) {
            if (!connected || worker != null) return
            if (_items.value.none { it.status === Status.Queued }) return
            worker = thread(name = "dosya-gonderme", isDaemon = true) { work() }
        }
        FileTransferService.start()
    }

    private fun work() {
        try {
            while (true) {
                // The worker decides to exit under the same lock, so a concurrent kick either sees
                // it still running, and its item is then found by this loop, or sees null and
                // starts a new worker.
                val item = synchronized(lock) {
                    if (!connected) {
                        worker = null
                        return
                    }
                    _items.value.find { it.status === Status.Queued } ?: run {
                        worker = null
                        return
                    }
                }
                // Runs outside the lock, so add, remove and onReply can proceed during a long
                // transfer.
                send(item)
            }
        } finally {
            // This also runs when send throws, so the worker slot is never left taken. A worker
            // that a kick started after this one's return keeps its slot and the service.
            synchronized(lock) {
                if (worker === Thread.currentThread()) worker = null
                if (worker == null) FileTransferService.stop()
            }
        }
    }

    private fun set(key: Long, transform: (Item) -> Item) {
        // If the item was removed in the meantime, no key matches and the call does nothing.
        _items.update { list -> list.map { if (it.key == key) transform(it) else it } }
    }

    private fun fail(item: Item, message: String) {
        Log.i(TAG, "${item.name}: $message")
        set(item.key) { it.copy(status = Status.Failed(message)) }
    }

    private fun send(item: Item) {
        // Protocol steps are offer, accept (0x95), chunks, end, then the final reply; a write
        // failure at any step is treated as an interruption.
        val id = synchronized(lock) { nextId++ }
        cancelKey = null
        replies.clear()
        set(item.key) { it.copy(status = Status.Sending, sent = 0) }
        // Bildirim ilk adımda da güncellenir.
        progress(item.copy(sent = 0))
        if (!BoardConnection.sendFileOffer(id, item.size, item.name)) {
            interrupted(item)
            return
        }

        // The board has 15 seconds to accept; a -1 reply also ends the wait early with null.
        val accept = waitReply(id, 15)
        if (accept == null) {
            // Bağlantı koptuysa dosya yeniden sıraya girer.
            if (!connected) {
                interrupted(item)
                return
            }
            fail(item, "Tahta yanıt vermedi")
            return
        }
        // 0x95: tahta dosyayı kabul etti.
        if (accept.type != 0x95) {
            fail(item, rejectReason(accept))
            return
        }

        val input = try {
            PelveRelApp.context.contentResolver.openInputStream(item.uri)
        } catch (_: Exception) { null }
        if (input == null) {
            // The board has already accepted, so the offer is cancelled on its side too.
            BoardConnection.sendFileCancel(id)
            fail(item, "Dosya açılamadı")
            return
        }

        val buf = ByteArray(CHUNK)
        var sentTotal = 0L
        var notifiedAt = 0L
        // The throttle measures elapsed time from here, across the whole transfer.
        val started = System.nanoTime()
        try {
            input.use { stream ->
                while (true) {
                    if (cancelKey == item.key) {
                        BoardConnection.sendFileCancel(id)
                        _items.update { list -> list.filter { it.key != item.key } }
                        return
                    }

                    // Tahta dosyayı reddettiyse (0x96) ya da bağlantı koptuysa durulur.
                    val reply = replies.poll()
                    if (reply != null) {
                        if (reply.type == 0x96 && reply.id == id) {
                            fail(item, rejectReason(reply))
                            return
                        }
                        if (reply.type == -1) {
                            interrupted(item)
                            return
                        }
                    }

                    val read = stream.read(buf)
                    if (read < 0) break
                    // Dosya okunurken büyüdüyse gönderim durur.
                    if (sentTotal + read > item.size) {
                        BoardConnection.sendFileCancel(id)
                        fail(item, "Dosya gönderilirken değişti")
                        return
                    }

                    // Yayın sürerken gönderim, geçen toplam süreye göre
                    // RATE_WHILE_MIRRORING hızına kısılır.
                    if (MirrorService.running.value) {
                        // Example: after 3,000,000 bytes the due time is 2 s; if 1.5 s have
                        // passed, the worker sleeps 500 ms. A transfer that ran faster before
                        // mirroring began sleeps until its average falls back to the limit.
                        val due = sentTotal * 1_000_000_000L / RATE_WHILE_MIRRORING
                        val wait = (due - (System.nanoTime() - started)) / 1_000_000L
                        if (wait > 0) Thread.sleep(wait)
                    }
                    if (!BoardConnection.sendFileChunk(id, buf, read)) {
                        interrupted(item)
                        return
                    }
                    sentTotal += read
                    // İlerleme en fazla 150 ms'de bir güncellenir.
                    val now = System.currentTimeMillis()
                    // The last chunks may go unreported here; the full count is stored just before
                    // sending the end marker.
                    if (now - notifiedAt > 150) {
                        notifiedAt = now
                        set(item.key) { it.copy(sent = sentTotal) }
                        progress(item.copy(sent = sentTotal))
                    }
                }
            }
        } catch (_: IOException) {
            BoardConnection.sendFileCancel(id)
            fail(item, "Dosya okunamadı")
            return
        }

        // The stream ended short of the size measured in add.
        if (sentTotal != item.size) {
            // Akış beklenen boyuttan önce bitti: dosya değişmiş.
            BoardConnection.sendFileCancel(id)
            fail(item, "Dosya gönderilirken değişti")
            return
        }
        set(item.key) { it.copy(sent = sentTotal) }
        if (!BoardConnection.sendFileEnd(id)) {
            interrupted(item)
            return
        }

        // The board gets up to 120 seconds to store the file and answer.
        val done = waitReply(id, 120)
        // A removal while the board stores the file takes effect once the wait ends.
        if (cancelKey == item.key) {
            BoardConnection.sendFileCancel(id)
            _items.update { list -> list.filter { it.key != item.key } }
            return
        }
        // A null result means either a timeout or a dropped link; the connected flag tells the two
        // apart.
        if (done == null) {
            if (!connected) {
                interrupted(item)
                return
            }
            fail(item, "Tahta yanıt vermedi")
        } else if (done.type == 0x97) {
            // 0x97: tahta dosyayı aldı.
            Log.i(TAG, "Gönderildi: ${item.name}")
            set(item.key) { it.copy(status = Status.Done, sent = item.size) }
        } else {
            fail(item, rejectReason(done))
        }
    }

    /** Bu dosya için bir yanıt paketi bekler; başka dosyalara ait yanıtlar
     *  (iptal veya düşen bağlantıdan sonra gecikmiş gelenler) eski sayılıp atlanır. */
    private fun waitReply(id: Int, seconds: Long): Reply? {
        // A fixed deadline means that skipping stale replies never lengthens the total wait.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val left = deadline - System.nanoTime()
            if (left <= 0) return null

            val reply = replies.poll(left, TimeUnit.NANOSECONDS)
            if (reply == null) return null
            // A -1 reply carries id -1, so it is checked before the id match.
            if (reply.type == -1) return null  // bağlantı koptu
            if (reply.id == id) return reply
        }
    }

    private fun progress(item: Item) {
        // The item being sent is Sending, so this counts only the files still waiting behind it.
        val queued = _items.value.count { it.status === Status.Queued }
        FileTransferService.update(item.name, item.sent, item.size, queued)
    }

    /**
     * The reason comes from the fifth payload byte, or 0 when there is none; it is also used when
     * the accept step gets a reply type other than 0x95.
     */
    private fun rejectReason(reply: Reply): String = when (reply.reason) {
        1 -> "250 MB'tan büyük dosyalar gönderilemez"
        2 -> "Bu dosya türü tahtaya gönderilemez"
        3 -> "Tahtada yer yok veya dosya kaydedilemedi"
        else -> "Tahta dosyayı kabul etmedi"
    }
}
