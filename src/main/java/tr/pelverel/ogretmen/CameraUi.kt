/*
 * Shows a camera screen built on the shared CameraStream and MirrorService objects. It reads their
 * state flows and renders what they report. On entry it asks any running mirror service to stop,
 * then prepares the stream. Once sizes arrive it builds a SurfaceView whose surface callbacks
 * start and stop the camera. While the screen is composed it keeps orientation watching on. Every
 * button only calls a stream setter, and the labels change once the matching flow emits the new
 * value.
 */
package tr.pelverel.ogretmen

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.Composable

/** The camera screen (Turkish UI). */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
fun CameraScreen(boardName: String) {
    val context = LocalContext.current
    // While sizes is null the preview isn't built, the zoom slider and torch button are hidden,
    // and a progress spinner shows instead.
    val sizes by CameraStream.sizes.collectAsState()
    val state by CameraStream.state.collectAsState()
    val torch by CameraStream.torch.collectAsState()
    val zoom by CameraStream.zoom.collectAsState()
    val frozen by CameraStream.frozen.collectAsState()
    val rotation by CameraStream.rotation.collectAsState()
    val mirroring by MirrorService.running.collectAsState()
    // Set only when prepare reports failure, and never cleared while this composition lives.
    var unavailable by remember { mutableStateOf(false) }

    // Back closes the camera.
    BackHandler { CameraStream.close() }

    // Stop mirroring while the camera screen is shown and prepare the
    // stream; flag the screen when no usable camera is found.
    LaunchedEffect(Unit) {
        // The Unit key runs this block once per entry into composition. If no service instance
        // exists, the safe call skips the stop request.
        MirrorService.instance?.requestStop()
        if (!CameraStream.prepare(context)) unavailable = true
    }
    // Follow the device orientation while this screen is shown.
    DisposableEffect(Unit) {
        // Watching is switched on and off in a pair, so leaving the screen always turns it off
        // again.
        CameraStream.watchOrientation(context, true)
        onDispose { CameraStream.watchOrientation(context, false) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .safeDrawingPadding()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Belge kamerası · $boardName",
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )

        // Branch order sets priority: unavailable beats Failed, Failed beats frozen, and frozen
        // beats On. For example, with state On and frozen true the frozen message is shown.
        val message = when {
            unavailable -> "Bu telefonda kullanılabilir kamera bulunamadı."
            // The explicit cast is needed because state is a delegated property, which Kotlin
            // won't smart-cast.
            state is CameraStream.State.Failed -> (state as CameraStream.State.Failed).message
            frozen -> "Görüntü tahtada donduruldu. Telefonu başka yere çevirebilirsiniz."
            state == CameraStream.State.On ->
                "Kameranın gördüğü tahtada canlı görünüyor; tahtada üstüne yazılabilir."
            else -> "Kamera açılıyor…"
        }
        // Failure and unavailability share one color, and every other message uses the second one.
        Text(
            message,
            color = if (state is CameraStream.State.Failed || unavailable) {
                Color(0xFFFCA5A5)
            } else {
                Color(0xFFD1D5DB)
            },
            style = MaterialTheme.typography.bodySmall,
        )

        // Live preview window; its surface feeds the stream. Hidden while
        // mirroring runs.
        val currentSizes = sizes
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Dropping the view here, for example when mirroring starts, destroys its surface, and
            // surfaceDestroyed then stops the camera.
            if (currentSizes != null && !mirroring && !unavailable) {
                // The ratio is height over width. For example, a 1920x1080 preview gives 0.5625,
                // so the view is about 1.78 times as tall as it is wide.
                AndroidView(
                    modifier = Modifier
                        .fillMaxWidth()
                        // Fitted by width with the preview's aspect ratio.
                        .aspectRatio(
                            currentSizes.preview.height.toFloat() /
                                currentSizes.preview.width,
                        ),
                    factory = { ctx ->
                        SurfaceView(ctx).apply {
                            // Fixing the buffer at the preview size keeps the camera output from
                            // being resized to the view's layout size. The view then scales the
                            // buffer on screen.
                            holder.setFixedSize(
                                currentSizes.preview.width,
                                currentSizes.preview.height,
                            )
                            // These callbacks tie the camera's life to the surface's life, so the
                            // camera only starts once a valid surface exists.
                            holder.addCallback(object : SurfaceHolder.Callback {
                                override fun surfaceCreated(holder: SurfaceHolder) {
                                    CameraStream.start(ctx, holder.surface)
                                }

                                // Size changes are ignored because the buffer size is fixed above.
                                override fun surfaceChanged(
                                    holder: SurfaceHolder,
                                    format: Int,
                                    width: Int,
                                    height: Int,
                                ) = Unit

                                override fun surfaceDestroyed(holder: SurfaceHolder) {
                                    CameraStream.stopCamera()
                                }
                            })
                        }
                    },
                )
            }
            // The spinner also shows while mirroring, even if the camera is unavailable. While
            // sizes are awaited it shows only when the camera isn't flagged unavailable.
            if (state == CameraStream.State.Opening || (currentSizes == null && !unavailable) || mirroring) {
                CircularProgressIndicator(color = Color.White)
            }
        }

        // Falling back to 1f hides the slider when sizes are missing. The 1.05 threshold hides it
        // for a negligible range, such as a max zoom of 1.04.
        val maxZoom = sizes?.maxZoom ?: 1f
        if (maxZoom > 1.05f) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Yakınlaştır",
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each drag value is passed straight to setZoom. The thumb follows only after the
                // zoom flow emits back.
                Slider(
                    value = zoom,
                    onValueChange = CameraStream::setZoom,
                    valueRange = 1f..maxZoom,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp),
                )
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilledTonalButton(
                onClick = CameraStream::rotate,
                modifier = Modifier.weight(1f),
            ) {
                Text("Döndür")
            }
            // A null sizes compares unequal to true, so the torch button stays hidden until sizes
            // arrive.
            if (sizes?.hasTorch == true) {
                FilledTonalButton(
                    onClick = { CameraStream.setTorch(!torch) },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        if (torch) "Feneri kapat" else "Fener",
                        textAlign = TextAlign.Center,
                    )
                }
            }
            FilledTonalButton(
                onClick = { CameraStream.setFrozen(!frozen) },
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    if (frozen) "Devam" else "Dondur",
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Rotation counts quarter turns, so a value of 3 reads as 270°.
        Text(
            "Tahtadaki görüntü yan veya ters görünürse \"Döndür\"e basın " +
                "(şu an ${rotation * 90}°).",
            color = Color(0xFF9CA3AF),
            style = MaterialTheme.typography.labelSmall,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This button does the same as the back handler and closes the stream.
            OutlinedButton(
                onClick = { CameraStream.close() },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            ) {
                Text("Kapat")
            }
        }
    }
}
