/*
 * Shows the screen zoom controls and feeds user input into ScreenZoom. The card reads
 * ScreenZoom.state and redraws whenever it changes, and every button, gesture and pen control acts
 * only by calling ScreenZoom methods, so the state drives the display and the display never
 * changes the state directly. The touch pad's three pointer handlers share two remembered arrays:
 * gesture deltas collect in them, and touchPadFlush sends the combined result to ScreenZoom at
 * most once every 30 ms, plus once more when the last finger lifts.
 */
package tr.pelverel.ogretmen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Ekranı yakınlaştırma kartı; tahta desteklemiyorsa hiç gösterilmez.
 */
@Composable
fun ScreenZoomCard() {
    // Each new state value recomposes the card; when zoom is unsupported the function returns
    // before the section title, so nothing at all is drawn.
    val z by ScreenZoom.state.collectAsState()
    if (!z.supported) return

    SectionTitle("Ekranı yakınlaştır")
    Panel {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(AppIcons.Zoom, size = 36.dp)
                Column(
                    Modifier
                        .weight(1f)
                        .padding(start = 12.dp),
                ) {
                    Text(
                        if (z.zoomed) "Tahta %${z.percent} büyütülmüş" else "Tahtada ne açıksa büyütür",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        "PowerPoint, PDF, tarayıcı, telefon görüntüsü",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Zooming out multiplies by 1/1.25 = 0.8, the inverse of the zoom-in step, so one
                // press of each returns to the same factor.
                OutlinedButton(
                    onClick = { ScreenZoom.zoomBy(1 / 1.25f) },
                    enabled = z.zoomed,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                ) { ZoomOutLabel() }
                // The 400 percent limit is checked only here, from the percent shown; at 390
                // percent the button is still enabled and asks for another 1.25x step.
                Button(
                    onClick = { ScreenZoom.zoomBy(1.25f) },
                    enabled = z.percent < 400,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                ) { ZoomInLabel() }
                FilledTonalButton(
                    onClick = { ScreenZoom.fit() },
                    enabled = z.zoomed,
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp),
                    modifier = Modifier
                        .weight(1.4f)
                        .height(52.dp),
                ) { FitLabel() }
            }
            // The pad appears whether or not the screen is zoomed; the flag only changes its hint
            // text.
            TouchPad(z.zoomed)
            if (z.zoomed) {
                PenRow(z)
                Text(
                    "Yakınken tahtaya tek parmakla yazılır, iki parmakla kaydırılır. " +
                        "Sığdırınca yazılar silinir.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Dokunmatik panel: sürükleme kaydırır, iki parmak sıkıştırma yakınlaştırır,
 * çift dokunuş büyütür veya sığdırır.
 *
 * Sık olaylar 30 ms'lik pencerede biriktirilip tek seferde gönderilir.
 */
@Composable
private fun TouchPad(zoomed: Boolean) {
    // Slots 0 and 1 hold accumulated pan as a fraction of pad size, slot 2 the product of pinch
    // factors (1 means none), and slots 3 and 4 the last pinch centre, starting at the middle.
    // remember keeps the same array across recompositions, so the handlers below always write to
    // the same storage.
    val acc = remember { floatArrayOf(0f, 0f, 1f, 0.5f, 0.5f) } // dx,dy,zoom,cx,cy
    // Time of the last flush in milliseconds, held in an array so the gesture lambdas can update
    // it; starting at 0 means the first event always flushes.
    val last = remember { longArrayOf(0) }
    Box(
        Modifier
            .fillMaxWidth()
            .height(190.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp))
            .pointerInput(Unit) {
                // The blocks keyed on Unit are never restarted, so the handler reads the live
                // state value instead of the zoomed parameter, which would stay at its first
                // value.
                detectTapGestures(
                    onDoubleTap = { p ->
                        if (ScreenZoom.state.value.zoomed) {
                            ScreenZoom.fit()
                        } else {
                            // The tap point is normalised to the pad; a tap at (300, 95) on a 600
                            // by 190 pad zooms 2x around (0.5, 0.5).
                            ScreenZoom.zoomBy(2f, p.x / size.width, p.y / size.height)
                        }
                    },
                )
            }
            .pointerInput(Unit) {
                detectTransformGestures { centroid, pan, zoom, _ ->
                    acc[0] += pan.x / size.width
                    acc[1] += pan.y / size.height
                    // The centre is updated only while pinching, so a plain drag keeps the last
                    // pinch centre; coerceIn is needed because the centroid can lie outside the
                    // pad.
                    if (zoom != 1f) {
                        // Factors multiply, so pinch events of 1.1 and 1.2 inside one window are
                        // sent as 1.32.
                        acc[2] *= zoom
                        acc[3] = (centroid.x / size.width).coerceIn(0f, 1f)
                        acc[4] = (centroid.y / size.height).coerceIn(0f, 1f)
                    }
                    touchPadFlush(last, acc, force = false)
                }
            }
            .pointerInput(Unit) {
                // Son parmak kalkınca biriken hareket bir sonraki harekete kalmadan gönderilir.
                awaitEachGesture {
                    // requireUnconsumed = false lets this handler see the press even after the
                    // other detectors have consumed it; it then waits on the Final pass until no
                    // pointer is down.
                    awaitFirstDown(requireUnconsumed = false)
                    while (awaitPointerEvent(PointerEventPass.Final).changes.any { it.pressed }) Unit
                    touchPadFlush(last, acc, force = true)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (zoomed) "Kaydırmak için sürükleyin\nİki parmakla yakınlaştırın · çift dokunuş sığdırır"
            else "İki parmakla açın veya çift dokunun",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Sends the accumulated zoom and pan to ScreenZoom and resets them, unless less than 30 ms have
 * passed since the last send and force is false.
 */
private fun touchPadFlush(
    last: LongArray,
    acc: FloatArray,
    force: Boolean,
) {
    val now = System.currentTimeMillis()
    // With last at 1000 and now at 1020 the call returns and the deltas keep building up; a call
    // at 1031 sends them.
    if (!force && now - last[0] < 30) return
    // Zoom is sent before pan, and each is sent only if it differs from no change.
    if (acc[2] != 1f) ScreenZoom.zoomBy(acc[2], acc[3], acc[4])
    if (acc[0] != 0f || acc[1] != 0f) ScreenZoom.pan(acc[0], acc[1])
    // Only the deltas are reset; the centre in slots 3 and 4 stays for the next pinch.
    acc[0] = 0f
    acc[1] = 0f
    acc[2] = 1f
    // The time is recorded even when nothing was sent, which restarts the 30 ms window.
    last[0] = now
}

/**
 * Pen switch, colour swatches, and undo and clear buttons, shown only while the screen is zoomed.
 */
@Composable
private fun PenRow(z: ScreenZoom.State) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Kalem", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.width(8.dp))
        Switch(checked = z.pen, onCheckedChange = ScreenZoom::setPen)
        Spacer(Modifier.width(12.dp))
        // A colour is chosen by its index in COLORS; the thick ring appears only while the pen is
        // on, but tapping a swatch calls setColor even when the pen is off.
        ScreenZoom.COLORS.forEachIndexed { i, c ->
            val selected = z.pen && z.color == i
            Box(
                Modifier
                    .padding(end = 8.dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color(c))
                    .border(
                        if (selected) 3.dp else 1.dp,
                        if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outlineVariant,
                        CircleShape,
                    )
                    .clickable { ScreenZoom.setColor(i) },
            )
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Undo follows canUndo from the state, while clear is always enabled.
        OutlinedButton(
            onClick = ScreenZoom::undo,
            enabled = z.canUndo,
            modifier = Modifier.weight(1f),
        ) { UndoLabel() }
        TextButton(
            onClick = ScreenZoom::clear,
            modifier = Modifier.weight(1f),
        ) { ClearLabel() }
    }
}
