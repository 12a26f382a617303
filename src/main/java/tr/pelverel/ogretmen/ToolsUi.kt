/*
 * Builds the classroom countdown card, which watches the shared ClassTools.timer state and redraws
 * whenever it changes. With no timer it shows preset minute buttons and a "custom" entry. Once a
 * timer exists it shows a progress ring, the remaining time and controls. All changes go back
 * through ClassTools calls, so this UI keeps no copy of the timer. Remaining time is computed from
 * the timer's leftMs against a local clock that ticks only while the timer runs.
 */
package tr.pelverel.ogretmen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun ClassToolsCard() {
    Panel {
        TimerSection()
    }
}

/** "12:05" — ms cinsinden kalanı mm:ss olarak gösterir. */
private fun clock(ms: Long): String {
    // Rounds up to whole seconds, so the display reaches 00:00 only when nothing is left. For
    // example 1 ms gives 00:01 and 61_000 ms gives 01:01. Minutes are not wrapped, so 180 minutes
    // shows as 180:00.
    val total = (ms + 999) / 1000
    return "%02d:%02d".format(total / 60, total % 60)
}

@Composable
private fun TimerSection() {
    val timer by ClassTools.timer.collectAsState()

    // Geri sayımın ilerlemesi için 250ms'de bir yeniden çiz. Boşta, çalışan bir
    // sayaç yokken hiçbir döngü dönmez.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the timer value, so every start, pause, resume or added minute cancels this loop
    // and starts a new one. The loop tests the timer captured at launch, so a paused or finished
    // state simply never enters it.
    LaunchedEffect(timer) {
        // Refreshes the clock right away so a just-resumed or new timer is not measured against a
        // stale timestamp.
        now = System.currentTimeMillis()
        while (timer?.running == true) {
            delay(250)
            now = System.currentTimeMillis()
        }
    }

    // Opens the custom-duration dialog at the bottom of this function.
    var custom by remember { mutableStateOf(false) }

    val current = timer
    if (current == null) {
        // Boş durum: hızlı başlatıcılar.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(AppIcons.Timer, size = 36.dp)
            Text(
                "Tahtada geri sayım başlatın",
                Modifier.weight(1f).padding(start = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = { custom = true }) {
                Text("Özel")
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each preset is turned into milliseconds, for example 5 becomes 300_000.
            listOf(1, 3, 5, 10, 15).forEach { min ->
                FilledTonalButton(
                    onClick = { ClassTools.startTimer(min * 60_000L) },
                    modifier = Modifier.weight(1f).height(48.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    ),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
                ) {
                    Text("$min dk", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    } else {
        // Done is detected only by leftMs reaching exactly zero, not by the running flag.
        val left = current.leftMs(now)
        val done = left == 0L
        // A zero totalMs would divide by zero, so it falls back to an empty ring. For example
        // 90_000 left of 300_000 gives 0.3, which is a 108° arc.
        val frac = if (current.totalMs > 0) left.toFloat() / current.totalMs else 0f
        // Çalışırken son 10 sn: uyarı rengi.
        val warn = !done && current.running && left <= 10_000
        // Done is tested first, so a finished timer is red whatever its running flag says.
        val ring = when {
            done -> MaterialTheme.colorScheme.error
            warn -> MaterialTheme.colorScheme.error
            !current.running -> MaterialTheme.colorScheme.outline
            else -> MaterialTheme.colorScheme.primary
        }
        val track = MaterialTheme.colorScheme.surfaceVariant

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Büyük geri sayım halkası ve kalan süre.
            Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    val w = 8.dp.toPx()
                    drawArc(track, 0f, 360f, false, style = Stroke(w))
                    // Starts at 12 o'clock (-90°) and sweeps clockwise in proportion to frac over
                    // the full grey track drawn just before.
                    drawArc(ring, -90f, 360f * frac, false, style = Stroke(w, cap = StrokeCap.Round))
                }
                Text(
                    clock(left),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = if (warn || done) ring else MaterialTheme.colorScheme.onSurface,
                )
            }

            Column(
                Modifier.weight(1f).padding(start = 16.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    when {
                        done -> "Süre doldu"
                        !current.running -> "Duraklatıldı"
                        else -> "Tahtada geri sayılıyor"
                    },
                    style = MaterialTheme.typography.titleSmall,
                    color = if (done) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                // Eşit genişlikte iki buton.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The first button depends on state: "Kapat" clears a finished timer,
                    // "Duraklat" pauses a running one, and "Devam" resumes a paused one.
                    if (done) {
                        Button(onClick = { ClassTools.stopTimer() }, modifier = Modifier.weight(1f)) {
                            Text("Kapat")
                        }
                    } else if (current.running) {
                        FilledTonalButton(
                            onClick = { ClassTools.pauseTimer() },
                            modifier = Modifier.weight(1f),
                        ) {
                            Text("Duraklat")
                        }
                    } else {
                        Button(onClick = { ClassTools.resumeTimer() }, modifier = Modifier.weight(1f)) {
                            Text("Devam")
                        }
                    }
                    OutlinedButton(
                        onClick = { ClassTools.addMinute() },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                    ) {
                        Text("+1 dk")
                    }
                }
                // Hidden once done, because "Kapat" already calls stopTimer.
                if (!done) {
                    TextButton(
                        onClick = { ClassTools.stopTimer() },
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                    ) { Text("Durdur") }
                }
            }
        }
    }

    if (custom) {
        // Remembered inside the if, so closing the dialog drops the text and reopening starts from
        // "20" again.
        var text by remember { mutableStateOf("20") }
        // Null for empty input, or for any value outside 1..180 such as "0" or "200". That null
        // keeps "Başlat" disabled, and the min!! in its click handler relies on this.
        val min = text.toIntOrNull()?.takeIf { it in 1..180 }
        // Typing is filtered to digits and cut to three characters, so at most 999 can be entered.
        // The range check above then rejects anything over 180.
        AlertDialog(
            onDismissRequest = { custom = false },
            confirmButton = {
                TextButton(
                    onClick = { ClassTools.startTimer(min!! * 60_000L); custom = false },
                    enabled = min != null,
                ) { Text("Başlat") }
            },
            dismissButton = { TextButton(onClick = { custom = false }) { Text("Vazgeç") } },
            title = { Text("Özel süre") },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { v -> text = v.filter { it.isDigit() }.take(3) },
                    label = { Text("Dakika") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            },
        )
    }
}
