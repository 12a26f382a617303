/*
 * Finds boards by broadcasting a fixed UDP query and collecting the replies. scan sends the query
 * twice to every address from broadcastAddresses, then listens on the same socket until its
 * deadline. parse keeps only datagrams that start with the expected reply prefix and are long
 * enough to hold a port and an id. Replies are keyed by sender IP, so repeats from the double send
 * or from several broadcast addresses collapse into one entry.
 */
package tr.pelverel.ogretmen

import android.os.SystemClock
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import kotlin.text.Charsets

/**
 * Aynı ağdaki tahtaları bulur. Sorgu 255.255.255.255'e ve her açık
 * arayüzün broadcast adresine gönderilir.
 */
object Discovery {
    /**
     * Sorguyu iki kez yayınlar, [timeoutMs] ms boyunca yanıt toplar ve
     * bulunan tahtaları döndürür.
     */
    fun scan(timeoutMs: Long = 1500): List<FoundBoard> {
        // UDP kaybolabilir; sorgu birkaç kez yollanır.
        val retries = 2
        // Keyed by host: a later reply from the same IP replaces the earlier one, and insertion
        // order keeps the order in which boards were first seen.
        val found = LinkedHashMap<String, FoundBoard>()
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                // A short receive timeout lets the loop below recheck the deadline, so a scan can
                // run up to this long past timeoutMs.
                socket.soTimeout = 250
                val query = Protocol.DISCOVERY_QUERY
                repeat(retries) {
                    for (addr in broadcastAddresses()) {
                        try {
                            socket.send(DatagramPacket(query, query.size, addr, 47801))
                        } catch (_: IOException) {
                            // Bu adrese gönderilemedi; diğerleriyle devam.
                        }
                    }
                }
                // The listening window starts only after every send is done.
                val deadline = SystemClock.elapsedRealtime() + timeoutMs
                // Reused for every receive, which is harmless because parse copies out everything
                // it keeps. Longer replies are cut off at 512 bytes.
                val buf = ByteArray(512)
                while (SystemClock.elapsedRealtime() < deadline) {
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    parse(packet)?.let { found[it.host] = it }
                }
            }
        } catch (_: IOException) {
            // Soket hatası: o ana kadar bulunanlar döner.
        }
        return found.values.toList()
    }

    /**
     *   reply | port(2, little-endian) | id(16) | ad(utf-8)
     */
    private fun parse(packet: DatagramPacket): FoundBoard? {
        val reply = Protocol.DISCOVERY_REPLY
        // "+ 18": 2 port + 16 id.
        if (packet.length < reply.size + 18) return null
        val data = packet.data
        for (i in reply.indices) if (data[i] != reply[i]) return null
        // The two bytes are read as a signed short and then masked. For example, bytes 0x39 0xBA
        // give 0xBA39 = 47673 rather than a negative value.
        val port = ByteBuffer.wrap(data, reply.size, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
        val boardId = PairedBoards.hex(data.copyOfRange(reply.size + 2, reply.size + 18))
        // Everything after the id is the name, so a reply with nothing after the id gives an empty
        // name.
        val ad = String(data, reply.size + 18, packet.length - reply.size - 18, Charsets.UTF_8)
        val host = packet.address.hostAddress ?: return null
        // Ad boşsa IP gösterilir.
        return FoundBoard(ad.ifBlank { host }, host, port, boardId)
    }

    private fun broadcastAddresses(): List<InetAddress> {
        // Adres ayarı doluysa yalnız onlara gönderilir.
        Protocol.hostSetting?.let { hosts -> return hosts.map { InetAddress.getByName(it) } }
        val result = mutableListOf<InetAddress>()
        result += InetAddress.getByName("255.255.255.255")
        try {
            // A null result means there are no interfaces, and only the general broadcast is
            // returned.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return result
            for (nif in Collections.list(interfaces)) {
                if (!nif.isUp || nif.isLoopback) continue
                for (ia in nif.interfaceAddresses) {
                    // IPv6 addresses have no broadcast address and are skipped.
                    ia.broadcast?.let { result += it }
                }
            }
        } catch (_: IOException) {
            // Elimizde en azından genel yayın kalıyor.
        }
        // Removes repeats, such as two interfaces on the same subnet.
        return result.distinct()
    }
}
