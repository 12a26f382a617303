/*
 * Keeps a foreground service running while the board connection is wanted, and reports the phone's
 * screen turning off or on to the board as a sleep flag. The companion's start and stop post onto
 * the main looper, so the wanted flag and instance change on one thread. start launches the
 * service. onStartCommand puts it in the foreground with the notification from Notifier. If wanted
 * is already false by then, it finishes straight away. onDestroy unregisters the receiver and
 * resets the shared sleep state.
 */
package tr.pelverel.ogretmen

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

/**
 * Tahtaya bağlıyken çalışan ön plan servisi. Bildirimi [Notifier] günceller; ekran kapanıp
 * açılınca tahtaya uyku durumu bildirilir.
 */
class ConnectionService : Service() {

    private val screen = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val off = intent.action == Intent.ACTION_SCREEN_OFF
            // A broadcast that matches the stored state changes nothing and sends nothing, so the
            // board gets one message per real transition.
            if (off == asleep) return
            asleep = off
            BoardConnection.sendSleep(off)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The receiver is registered here and unregistered in onDestroy, so it only reacts while
        // the service exists.
        registerReceiver(screen, IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_SCREEN_ON) })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        val notification = Notifier.build(this)
        // On API 29 and later the connected-device type is passed. startForeground runs before the
        // possible finish below, so the startForegroundService call from start is always answered.
        if (SDK_INT >= VERSION_CODES.Q) startForeground(Notifier.ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        else startForeground(Notifier.ID, notification)
        // start() çağrıldıktan sonra stop() geldiyse hemen kapanır.
        if (!wanted) finish()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(screen)
        // The identity check keeps a different instance that a later onStartCommand may have
        // stored.
        if (instance === this) instance = null
        // The next service starts as awake; the board is not told of this reset here.
        asleep = false
        super.onDestroy()
    }

    private fun finish() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // instance is cleared at once, so Notifier.update stops posting notifications for a
        // service that is shutting down.
        instance = null
    }

    companion object {
        private const val TAG = "ConnectionService"

        /** Telefonun ekranı kapalı mı (tahtaya uyku olarak bildirilir). */
        @Volatile
        var asleep = false
            private set

        /** Çalışan servis; bildirim yalnız bu varken gösterilir. */
        var instance: ConnectionService? = null
            private set
        private var wanted = false
        private val main = Handler(Looper.getMainLooper())

        /**
         * The Boolean only says whether the block was queued on the main looper, not whether the
         * service started. A second start while wanted is ignored. If startForegroundService
         * throws, wanted goes back to false so a later start can try again.
         */
        fun start(): Boolean =
            main.post {
                if (wanted) return@post
                wanted = true
                try {
                    val ctx = PelveRelApp.context
                    ctx.startForegroundService(Intent(ctx, ConnectionService::class.java))
                } catch (e: Exception) {
                    Log.w(TAG, "Servis başlatılamadı", e)
                    wanted = false
                }
            }

        /**
         * wanted is cleared even when instance is still null. A service that has not reached
         * onStartCommand yet then sees false there and finishes itself.
         */
        fun stop(): Boolean =
            main.post {
                wanted = false
                instance?.finish()
            }
    }
}
