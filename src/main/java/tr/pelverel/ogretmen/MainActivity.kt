/*
 * Compose building blocks for the screen that sends to boards: a host-ordering helper,
 * version-aware readers for Uri extras on an Intent, a PIN entry dialog, a rename dialog, one row
 * of the file transfer list, and the stream quality dialog. Each dialog keeps its edits in its own
 * remembered state and reports only through its callbacks, so the caller decides when to close it
 * and what to persist. FileRow is the exception: it reads a FileSender item directly and calls
 * FileSender.remove itself. The stream dialog combines StreamSettings defaults and options with
 * the real screen size from ScreenInfo to preview the encoded resolution live.
 */
package tr.pelverel.ogretmen

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlin.math.roundToInt

/** Orders hosts so direct-hotspot (192.168.137.x) addresses come first,
 *  followed by the hotspot gateway 192.168.137.1 and then the rest,
 *  without duplicates. */
fun directHosts(hosts: List<String>): List<String> = (hosts.filter {
    it.startsWith("192.168.137.")
} + DirectWifi.BOARD_IP + hosts).distinct()

// getParcelableExtra's typed overloads only exist from API 33.
private fun Intent.parcelable(key: String): Uri? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableExtra(key, Uri::class.java)
    else @Suppress("DEPRECATION") getParcelableExtra(key) as Uri?

private fun Intent.parcelableList(key: String): List<Uri> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableArrayListExtra(key, Uri::class.java) ?: emptyList()
    else @Suppress("DEPRECATION") getParcelableArrayListExtra(key) ?: emptyList()

/**
 * Collects a four-digit PIN and passes it to onSubmit. It never validates the PIN itself, and it
 * never closes itself. The caller shows any rejection through error and dismisses the dialog when
 * it is done.
 */
@Composable
fun PinDialog(
    boardName: String,
    error: String?,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // Starts empty on each new appearance of the dialog and survives recompositions while the
    // dialog is shown.
    var pin by remember { mutableStateOf("") }
    // Recomputed on every keystroke, this flag gates both the confirm button and the keyboard Done
    // action, so a short PIN can never be submitted.
    val enabled = pin.length == 4
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSubmit(pin) }, enabled = enabled) { Text("Ekle") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Vazgeç") }
        },
        title = { Text("Tahta PIN'i") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("\"$boardName\" tahtasını eklemek için tahtanın 4 haneli eşleştirme PIN'ini girin.")
                // The value filter drops non-digits and then truncates, so pasting "12a345" leaves
                // "1234". The error text comes from the caller and stays on screen until the
                // caller clears it, even while the user keeps typing.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { value -> pin = value.filter { it.isDigit() }.take(4) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PIN") },
                    supportingText = {
                        Text(error ?: "PIN'i okulun BT sorumlusu veya tahtayı kuran kişi bilir.")
                    },
                    isError = error != null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { if (enabled) onSubmit(pin) }),
                    singleLine = true,
                )
            }
        },
    )
}

/**
 * Edits a board name and hands the trimmed result to onSave. Closing the dialog is left to the
 * caller.
 */
@Composable
fun RenameBoardDialog(
    current: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Seeded from current only when the dialog first composes. If current changes later, an edit
    // already in progress is not overwritten.
    var name by remember { mutableStateOf(current) }
    // Save stays disabled for blank input and for input that only differs by surrounding spaces.
    // For example, with current "Lab 1", typing "Lab 1 " trims back to "Lab 1" and keeps the
    // button off.
    val enabled = name.isNotBlank() && name.trim() != current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(name.trim()) }, enabled = enabled) { Text("Kaydet") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Vazgeç") }
        },
        title = { Text("Tahtayı yeniden adlandır") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Newlines become spaces and input is capped at 40 characters. The counter shows
                // this untrimmed length, so the saved name can be shorter than the count
                // displayed.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.replace('\n', ' ').take(40) },
                    label = { Text("Tahta adı") },
                    supportingText = { Text("${name.length} / 40") },
                    singleLine = true,
                )
                Text(
                    "Bu ad tahtanın ekranında ve öğretmenlerin tahta listesinde görünür. " +
                        "Tahta kapatılıp açılsa da korunur.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/**
 * One line of the transfer list: a coloured extension badge, the file name, a status-specific
 * detail line, and a remove or cancel button.
 */
@Composable
fun FileRow(item: FileSender.Item) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(FileSender.kindColor(item.name), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Shows at most four uppercase characters of the extension, for example "DOCX". A name
            // without an extension shows "?".
            Text(
                FileSender.extension(item.name).uppercase().take(4).ifEmpty { "?" },
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            // The when is exhaustive over the Status variants. Only Failed carries data, its
            // message, so it is the only branch that binds status.
            when (val status = item.status) {
                FileSender.Status.Queued ->
                    Text("Sırada · ${FileSender.formatSize(item.size)}", style = MaterialTheme.typography.bodySmall)
                FileSender.Status.Sending -> {
                    // A zero-size file counts as fully sent instead of dividing by zero. Otherwise
                    // 512 sent of 2048 gives 0.25, which shows the bar a quarter full and the text
                    // "%25".
                    val fraction = if (item.size > 0) item.sent.toFloat() / item.size else 1f
                    LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
                    Text(
                        "%${(fraction * 100).toInt()} · ${FileSender.formatSize(item.sent)} / ${FileSender.formatSize(item.size)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                FileSender.Status.Done ->
                    Text(
                        "✓ Tahtaya gönderildi · ${FileSender.formatSize(item.size)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Brand.Green,
                    )
                is FileSender.Status.Failed ->
                    Text(status.message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
        }
        // Removes the item by key whatever its state. The label reads as a cancel while the item
        // is queued or sending and as a dismiss cross afterwards.
        TextButton(onClick = { FileSender.remove(item.key) }) {
            Text(if (item.status == FileSender.Status.Queued || item.status == FileSender.Status.Sending) "İptal" else "✕")
        }
    }
}

// ---------------------------------------------------------------------------
// Video-stream quality settings
// ---------------------------------------------------------------------------

@Composable
fun StreamSettingsDialog(
    current: StreamSettings.Values,
    mirroring: Boolean,
    onDismiss: () -> Unit,
    onSave: (StreamSettings.Values) -> Unit,
) {
    // The physical screen size is read once per dialog appearance. Only the scale changes the
    // preview below.
    val context = LocalContext.current
    val (screenW, screenH) = remember { ScreenInfo.realSize(context) }

    // Working copies of the settings. Nothing reaches the caller until Save, and Cancel discards
    // them.
    var fps by remember { mutableStateOf(current.fps) }
    var scale by remember { mutableFloatStateOf(current.scalePercent.toFloat()) }
    var bitrate by remember { mutableFloatStateOf(current.bitrateMbps.toFloat()) }

    // Recomputed on every recomposition, so the "W × H" label follows the scale slider as it
    // moves.
    val (outW, outH) = StreamSettings.encodeSize(screenW, screenH, scale.roundToInt())

    // The sliders hold floats, and Save rounds them back to the integer fields of Values.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onSave(StreamSettings.Values(fps, scale.roundToInt(), bitrate.roundToInt()))
            }) { Text("Kaydet") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Vazgeç") }
        },
        title = { Text("Yayın kalitesi") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // --- FPS ---
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Kare hızı (FPS)", style = MaterialTheme.typography.titleSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Every option gets an equal-width button. The selected one is drawn
                        // filled and the rest outlined, so the choice is visible without a
                        // separate indicator.
                        StreamSettings.FPS_OPTIONS.forEach { option ->
                            if (option == fps) {
                                Button(onClick = { fps = option }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(0.dp)) {
                                    Text("$option")
                                }
                            } else {
                                OutlinedButton(onClick = { fps = option }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(0.dp)) {
                                    Text("$option")
                                }
                            }
                        }
                    }
                    Text(
                        "Yüksek FPS daha akıcıdır ama tahtayı ve ağı daha çok yorar. " +
                            "Eski tahtalarda 30 önerilir.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // --- Scale ---
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Çözünürlük", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        Text("%${scale.roundToInt()}  ·  $outW × $outH", style = MaterialTheme.typography.bodyMedium)
                    }
                    // 25..100 with 14 steps gives 16 stops five apart. onValueChange also snaps to
                    // a multiple of 5, so 62.4 becomes 12.48, rounds to 12, and ends up as 60.
                    Slider(
                        value = scale,
                        onValueChange = { scale = (it / 5f).roundToInt() * 5f },
                        valueRange = 25f..100f,
                        steps = 14,
                    )
                    Text(
                        "Telefon ekranınıza göre oran. Düşürmek görüntüyü biraz " +
                            "bulanıklaştırır ama gecikmeyi ve takılmayı azaltır.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // --- Bitrate ---
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("En yüksek bit hızı", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        Text("${bitrate.roundToInt()} Mbps", style = MaterialTheme.typography.bodyMedium)
                    }
                    // 1..20 with 18 steps gives 20 stops, one per whole Mbps. The rounding in
                    // onValueChange keeps the value whole.
                    Slider(
                        value = bitrate,
                        onValueChange = { bitrate = it.roundToInt().toFloat() },
                        valueRange = 1f..20f,
                        steps = 18,
                    )
                    Text(
                        "Yüksek değer, hareketli görüntülerde daha net sonuç verir. " +
                            "Wi-Fi zayıfsa görüntü takılıyorsa düşürün.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Resets only the working copies to the Values defaults. The user still has to
                // press Save for the defaults to take effect.
                TextButton(onClick = {
                    val defaults = StreamSettings.Values()
                    fps = defaults.fps
                    scale = defaults.scalePercent.toFloat()
                    bitrate = defaults.bitrateMbps.toFloat()
                }) { Text("Varsayılana dön") }

                // The restart notice appears only while mirroring is active. When mirroring is
                // off, saving has nothing running to restart.
                if (mirroring) {
                    Text(
                        "Kaydedince yayın yeni ayarlarla bir an için yeniden başlar.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        },
    )
}

/**
 * The app's only activity. It shows the connect screen, the board screen while connected, or the
 * camera screen while the document camera is open, and owns the launchers those screens use.
 * Files shared to the app from other apps go into the transfer queue.
 */
class MainActivity : ComponentActivity() {
    /** The text of the last QR code read; the connect screen consumes it. */
    private val scannedQr = mutableStateOf<String?>(null)
    private val qrScan = registerForActivityResult(ScanContract()) { scannedQr.value = it.contents }
    private val filePicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        FileSender.add(it)
    }
    private val screenCapture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == RESULT_OK && data != null) MirrorService.start(this, result.resultCode, data)
    }
    // Ses izni verilsin ya da verilmesin ekran yakalama istenir; izin yoksa yansıtma sessiz olur.
    private val audioPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        screenCapture.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
    }
    // İzin verilmezse kamera ekranı "kamera bulunamadı" der.
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        CameraStream.open()
    }
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Android 9 ve öncesinde tahtadan gelen dosyalar İndirilenler'e bu izinle yazılır.
    private val storagePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) takeShared(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        setContent {
            AppTheme {
                val conn by BoardConnection.state.collectAsState()
                val camera by CameraStream.state.collectAsState()
                when (val c = conn) {
                    is ConnState.Connected ->
                        if (camera != CameraStream.State.Closed) CameraScreen(c.boardName)
                        else BoardScreen(
                            c,
                            onStartMirror = { audioPermission.launch(Manifest.permission.RECORD_AUDIO) },
                            onPickFiles = { filePicker.launch(arrayOf("*/*")) },
                            onOpenCamera = { cameraPermission.launch(Manifest.permission.CAMERA) },
                        )
                    else -> ConnectScreen(scannedQr) {
                        qrScan.launch(ScanOptions().setPrompt("Tahtadaki QR kodunu okutun").setBeepEnabled(false).setOrientationLocked(false))
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeShared(intent)
    }

    private fun takeShared(intent: Intent) {
        val uris = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(intent.parcelable(Intent.EXTRA_STREAM))
            Intent.ACTION_SEND_MULTIPLE -> intent.parcelableList(Intent.EXTRA_STREAM)
            else -> return
        }
        val count = FileSender.add(uris)
        Toast.makeText(this, "$count dosya tahtaya gönderilmek üzere sıraya alındı", Toast.LENGTH_SHORT).show()
    }
}
