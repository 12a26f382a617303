package tr.pelverel.ogretmen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

// Shared button contents for the camera screen.
internal object CameraButtonLabels {
    // Label of the rotate button.
    val rotate: @Composable RowScope.() -> Unit = {
        Text("D\u00f6nd\u00fcr \u27f3", textAlign = TextAlign.Center)
    }

    // Label of the close-camera button.
    val closeCamera: @Composable RowScope.() -> Unit = {
        Text("Kameray\u0131 kapat")
    }
}
