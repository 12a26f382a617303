package tr.pelverel.ogretmen

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Tahtaya gönderilen öğretmen adı: alandaki ad kırpılıp saklanır; boşsa "Öğretmen". */
internal fun connectScreenName(teacherName: MutableState<String>): String {
    val name = teacherName.value.trim().take(40)
    teacherName.value = name
    settings().edit().putString("ogretmen_adi", name).apply()
    return name.ifEmpty { "Öğretmen" }
}

private fun settings() = PelveRelApp.context.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)

/**
 * A board's pairing QR code:
 * `pelverel://eslestir?v=3&h=<hosts>&p=<port>&k=<code hex>&id=<board id>&ad=<name>&s=<ssid>&w=<password>&pin=<1|0>`.
 */
internal class PairingQr(
    val hosts: List<String>,
    val port: Int,
    val code: ByteArray,
    val pin: Boolean,
    /** Until 0x9B brings the phone id and the secret, they stay zero. */
    val pending: PairedBoard,
) {
    companion object {
        fun parse(text: String): PairingQr? {
            val uri = Uri.parse(text.trim())
            if (uri.scheme != "pelverel" || uri.host != "eslestir") return null
            fun q(key: String) = uri.getQueryParameter(key).orEmpty()
            val code = PairedBoards.unhex(q("k"))?.takeIf { it.isNotEmpty() } ?: return null
            val id = q("id").ifEmpty { return null }
            val hosts = q("h").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            val port = q("p").toIntOrNull() ?: 47800
            val board = PairedBoard(id, q("ad").ifBlank { "Tahta" }, ByteArray(16), ByteArray(32), hosts, port, q("s"), q("w"))
            return PairingQr(hosts, port, code, q("pin") == "1", board)
        }
    }
}

/** Bağlan ekranı: öğretmen adı, eşleşmiş tahtalar, ağdaki tahtalar, tahta ekleme ve kullanım. */
@Composable
fun ConnectScreen(scannedQr: MutableState<String?>, onScanQr: () -> Unit) {
    val scope = rememberCoroutineScope()
    val teacherName = remember { mutableStateOf(settings().getString("ogretmen_adi", "").orEmpty()) }
    val conn by BoardConnection.state.collectAsState()
    val wifi by DirectWifi.state.collectAsState()
    val boards by PairedBoards.boards.collectAsState()
    val stats by UsageStats.stats.collectAsState()
    val sessions by UsageStats.sessions.collectAsState()
    var found by remember { mutableStateOf<List<FoundBoard>?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var pairing by remember { mutableStateOf<PairingQr?>(null) }
    var pinAsked by remember { mutableStateOf(false) }
    var pinError by remember { mutableStateOf<String?>(null) }
    var qrError by remember { mutableStateOf<String?>(null) }

    fun pair(qr: PairingQr, pin: String?) {
        pinAsked = false
        BoardConnection.pair(qr.hosts, qr.port, BoardConnection.pairingPassword(qr.code, pin), qr.pending, connectScreenName(teacherName))
    }

    // Okunan QR: PIN isteniyorsa önce PIN sorulur.
    LaunchedEffect(scannedQr.value) {
        val text = scannedQr.value ?: return@LaunchedEffect
        scannedQr.value = null
        val qr = PairingQr.parse(text)
        qrError = if (qr == null) "Bu bir tahta QR kodu değil. Tahtadaki eşleşme QR kodunu okutun." else null
        pairing = qr
        pinError = null
        if (qr != null) { if (qr.pin) pinAsked = true else pair(qr, null) }
    }
    // Yanlış PIN: PIN penceresi hata metniyle yeniden açılır.
    LaunchedEffect(conn) {
        val c = conn
        if (c is ConnState.Failed && c.wrongPin && pairing?.pin == true) {
            pinError = c.message
            pinAsked = true
        }
    }

    val suggestion = remember(sessions, boards) {
        Lessons.suggest(sessions, System.currentTimeMillis(), ZoneId.systemDefault(), boards.map { it.id }.toSet())
    }
    val topId = suggestion?.boardId ?: stats.lastBoardId
    val ordered = if (topId == null) boards else boards.sortedWith(TopIdComparator(topId))

    Column(
        Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppMark(48.dp)
            Column(Modifier.padding(start = 12.dp)) {
                Text("PelveRel Öğretmen", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("Sınıftaki tahtayı telefonunuzdan yönetin", style = MaterialTheme.typography.bodySmall)
            }
        }
        OutlinedTextField(
            value = teacherName.value,
            onValueChange = { teacherName.value = it.replace('\n', ' ').take(40) },
            label = { Text("Adınız") },
            supportingText = { Text("Tahtada bağlı öğretmen olarak görünür") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        when (val c = conn) {
            is ConnState.Connecting -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Text("Tahtaya bağlanılıyor… (${c.host})", Modifier.padding(start = 12.dp))
            }
            is ConnState.Failed -> if (!pinAsked) Text(c.message, color = MaterialTheme.colorScheme.error)
            else -> Unit
        }
        when (val w = wifi) {
            DirectWifi.State.Joining -> Text("Tahtanın Wi-Fi ağına bağlanılıyor…")
            is DirectWifi.State.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(w.message, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = DirectWifi::clearError) { Text("Tamam") }
            }
            else -> Unit
        }
        qrError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Button(onClick = onScanQr, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Icon(AppIcons.Qr, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Tahta ekle")
        }

        if (ordered.isNotEmpty()) SectionTitle("Tahtalarım")
        ordered.forEach { board ->
            Panel {
                Row(
                    Modifier.fillMaxWidth().clickable { scope.launch { connectDirectLogin(board, teacherName) } },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconBadge(AppIcons.Board, size = 40.dp)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(board.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        Text(
                            when (board.id) {
                                suggestion?.boardId -> "${Lessons.dayName(suggestion.day)} günleri bu saatte bu tahtadasınız"
                                stats.lastBoardId -> "Son bağlandığınız tahta"
                                else -> "Bağlanmak için dokunun"
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (board.ssid.isNotEmpty()) {
                        TextButton(onClick = {
                            DirectWifi.join(board.ssid, board.wifiPassword) {
                                BoardConnection.login(board, listOf(DirectWifi.BOARD_IP), connectScreenName(teacherName))
                            }
                        }) {
                            Icon(AppIcons.Wifi, contentDescription = null, Modifier.size(18.dp))
                            Text("Wi-Fi ile bağlan", Modifier.padding(start = 4.dp))
                        }
                    }
                    TextButton(onClick = { PairedBoards.remove(board.id) }) { Text("Kaldır") }
                }
            }
        }

        SectionTitle("Ağdaki tahtalar")
        Panel {
            OutlinedButton(
                onClick = {
                    scanning = true
                    scope.launch {
                        found = withContext(Dispatchers.IO) { scanBoards() }
                        scanning = false
                    }
                },
                enabled = !scanning,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (scanning) "Aranıyor…" else "Tahtaları ara") }
            found?.let { list ->
                if (list.isEmpty()) Text("Bu ağda tahta bulunamadı.", style = MaterialTheme.typography.bodySmall)
                list.forEach { f ->
                    val paired = PairedBoards.find(f.id)
                    Column(
                        Modifier.fillMaxWidth().clickable(enabled = paired != null) {
                            paired?.let {
                                BoardConnection.login(it, listOf(f.host) + directHosts(it.hosts), connectScreenName(teacherName))
                            }
                        }.padding(vertical = 4.dp),
                    ) {
                        Text(f.name, fontWeight = FontWeight.SemiBold)
                        Text(
                            if (paired != null) "${f.host} · bağlanmak için dokunun"
                            else "${f.host} · eşleşmek için \"Tahta ekle\" ile QR kodunu okutun",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        UsageCard()
    }

    val qr = pairing
    if (pinAsked && qr != null) {
        PinDialog(
            boardName = qr.pending.name,
            error = pinError,
            onDismiss = { pinAsked = false },
            onSubmit = { pin -> pair(qr, pin) },
        )
    }
}

/** Bağlı tahtanın adı kaydedilir ve tahtaya gönderilir. */
internal fun renameBoard(id: String, name: String) {
    PairedBoards.update(id) { it.copy(name = name) }
    BoardConnection.sendBoardName(name)
}

/** "2 sa 5 dk" biçiminde süre. */
private fun duration(ms: Long): String {
    val min = ms / 60_000
    return if (min >= 60) "${min / 60} sa ${min % 60} dk" else "$min dk"
}

/** Kullanım istatistikleri: tahtalar, toplam süre, bu haftanın dersleri gün gün, geçen hafta. */
@Composable
private fun UsageCard() {
    val stats by UsageStats.stats.collectAsState()
    val sessions by UsageStats.sessions.collectAsState()
    val week = remember(sessions) { Lessons.week(sessions, System.currentTimeMillis(), ZoneId.systemDefault()) }
    SectionTitle("Kullanım")
    Panel {
        Row {
            listOf(
                "${stats.boardCount}" to "tahta",
                duration(UsageStats.totalMsNow()) to "toplam süre",
                "${week.lessons}" to "ders bu hafta",
            ).forEach { (value, label) ->
                Column(Modifier.weight(1f)) {
                    Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(label, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        val max = week.perDayMs.maxOrNull()?.coerceAtLeast(1) ?: 1
        Row(Modifier.height(72.dp), verticalAlignment = Alignment.Bottom) {
            week.perDayMs.forEachIndexed { i, ms ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.width(14.dp).height((40f * ms / max).dp)
                            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(4.dp)),
                    )
                    Text(Lessons.dayShort(i), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Text(
            "Bu hafta ${duration(week.totalMs)} · geçen hafta ${duration(week.lastWeekMs)}" +
                (week.topBoard?.let { " · en çok: $it" } ?: ""),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Bugün ${UsageStats.activeTeachersPlaceholder} öğretmen tahtasını telefondan yönetiyor",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
