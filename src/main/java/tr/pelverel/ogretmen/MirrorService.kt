package tr.pelverel.ogretmen

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// SKELETON — to be implemented.
class MirrorService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    var manualPaused: Boolean = false
    val paused: Boolean get() = TODO()
    val pauseCode: Int get() = TODO()
    fun setPaused(privacy: Boolean): Unit = TODO()
    fun requestStop(): Unit = TODO()
    fun requestKeyFrame(): Unit = TODO()
    fun applyStreamSettings(): Unit = TODO()

    companion object {
        @Volatile
        var instance: MirrorService? = null
            private set
        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running.asStateFlow()
        private val _manualPaused = MutableStateFlow(false)
        val manualPaused: StateFlow<Boolean> = _manualPaused.asStateFlow()

        /** Ekran yakalama izninin sonucuyla yansıtmayı başlatır. */
        fun start(context: Context, resultCode: Int, data: Intent): Unit = TODO()
    }
}
