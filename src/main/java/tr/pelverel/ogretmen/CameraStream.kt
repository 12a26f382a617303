package tr.pelverel.ogretmen

import android.content.Context
import android.util.Size
import android.view.Surface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// SKELETON — to be implemented.
object CameraStream {
    data class Sizes(val preview: Size, val maxZoom: Float, val hasTorch: Boolean)

    sealed interface State {
        data object Closed : State
        data object Opening : State
        data object On : State
        data class Failed(val message: String) : State
    }

    private val _sizes = MutableStateFlow<Sizes?>(null)
    val sizes: StateFlow<Sizes?> = _sizes.asStateFlow()
    private val _state = MutableStateFlow<State>(State.Closed)
    val state: StateFlow<State> = _state.asStateFlow()
    private val _torch = MutableStateFlow(false)
    val torch: StateFlow<Boolean> = _torch.asStateFlow()
    private val _zoom = MutableStateFlow(1f)
    val zoom: StateFlow<Float> = _zoom.asStateFlow()
    private val _frozen = MutableStateFlow(false)
    val frozen: StateFlow<Boolean> = _frozen.asStateFlow()
    private val _rotation = MutableStateFlow(0)
    val rotation: StateFlow<Int> = _rotation.asStateFlow()

    /** Kamera ekranını açar (board screen's camera button). */
    fun open() {
        _state.value = State.Opening
    }

    fun prepare(context: Context): Boolean = TODO()
    fun start(context: Context, surface: Surface): Unit = TODO()
    fun stopCamera(): Unit = TODO()
    fun close() {}
    fun requestKeyFrame() {}
    fun setZoom(value: Float): Unit = TODO()
    fun setTorch(on: Boolean): Unit = TODO()
    fun setFrozen(on: Boolean): Unit = TODO()
    fun rotate(): Unit = TODO()
    fun watchOrientation(context: Context, on: Boolean): Unit = TODO()
}
