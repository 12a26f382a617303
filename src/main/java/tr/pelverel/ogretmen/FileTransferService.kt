/*
 * Keeps a file upload running as a foreground service that shows a low-importance progress
 * notification. Callers use the companion's start, update and stop, which post their work to the
 * main thread, so the shared flags and the last text and percent are only touched there. start
 * asks the system to launch the service, and onStartCommand records the running instance, goes
 * foreground, and stops at once if stop came first. update stores the latest progress and redraws
 * the notification at most every half second, while stop resets that progress and ends the running
 * instance.
 */
package tr.pelverel.ogretmen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

/**
 * Dosya göndermeyi ön planda çalıştıran servis.
 */
class FileTransferService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        // The data-sync type constant and the three-argument startForeground exist only from API
        // 29, so older devices use the two-argument form.
        val type = if (SDK_INT >= VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        if (SDK_INT >= VERSION_CODES.Q) startForeground(ID, build(this), type)
        else startForeground(ID, build(this))
        // start() çağrıldıktan sonra stop() geldiyse burada yatırıyoruz.
        if (!wanted) finish()
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The identity check keeps an older instance being destroyed from clearing a newer one.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun finish() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // Clearing instance right away stops later update calls from refreshing a service that is
        // shutting down.
        instance = null
    }

    private fun refresh() {
        getSystemService(NotificationManager::class.java).notify(ID, build(this))
    }

    private fun build(context: Context): Notification {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not add a duplicate, so doing it on
        // every build is harmless.
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_ID, "Dosya gönderme", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(
            context, 10, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Tahtaya dosya gönderiliyor")
            .setContentText(lastText)
            .setProgress(100, lastPercent.coerceAtLeast(0), lastPercent < 0)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        private const val TAG = "FileTransferService"
        private const val CHANNEL_ID = "dosya"
        private const val ID = 2

        private var instance: FileTransferService? = null
        private var wanted = false
        private val main = Handler(Looper.getMainLooper())
        private var lastText = "Hazırlanıyor…"
        private var lastPercent = -1
        private var lastNotify = 0L

        /**
         * [FileTransferService]'i başlatır. Başlatılamazsa uyarı loglanır.
         */
        fun start(): Boolean =
            main.post {
                // Repeated start calls are ignored while a start is already wanted.
                if (wanted) return@post
                wanted = true
                try {
                    val ctx = PelveRelApp.context
                    ctx.startForegroundService(Intent(ctx, FileTransferService::class.java))
                } catch (e: Exception) {
                    Log.w(TAG, "Servis başlatılamadı", e)
                    // Resetting the flag lets a later start try again.
                    wanted = false
                }
            }

        fun stop(): Boolean =
            main.post {
                wanted = false
                // The next transfer's notification starts from the preparing text again.
                lastText = "Hazırlanıyor…"
                lastPercent = -1
                instance?.finish()
            }

        fun update(name: String, sent: Long, size: Long, queued: Int): Boolean =
            main.post {
                // Long math avoids overflow, e.g. sent 512 and size 2048 give 25, and a size of 0
                // shows 100.
                lastPercent = if (size > 0) (sent * 100 / size).toInt() else 100
                lastText = if (queued > 0) "$name · sırada $queued dosya daha" else name
                val now = System.currentTimeMillis()
                // Bildirimi en fazla yarım saniyede bir yenile.
                if (now - lastNotify > 500) { lastNotify = now; instance?.refresh() }
            }
    }
}
