/*
 * Builds and refreshes the ongoing notification of ConnectionService from BoardConnection's
 * current state. update posts to the main thread and only acts while ConnectionService.instance is
 * set. build creates the channel, picks the text and opens MainActivity on tap.
 */
package tr.pelverel.ogretmen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/** Bağlantı bildirimi: bağlı tahta, yeniden bağlanma ya da bağlı değil. */
object Notifier {
    const val ID = 1
    private const val CHANNEL_ID = "baglanti"
    private val main = Handler(Looper.getMainLooper())

    /** Bağlantı servisi çalışıyorsa bildirimini güncel duruma getirir. */
    fun update() {
        // Posting makes update callable from any thread.
        main.post {
            // update returns quietly when no service is running.
            val service = ConnectionService.instance ?: return@post
            // Reusing ID replaces the service's foreground notification instead of adding a new
            // one.
            service.getSystemService(NotificationManager::class.java).notify(ID, build(service))
        }
    }

    fun build(context: Context): Notification {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists is allowed, so build can run on every update.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Tahta bağlantısı", NotificationManager.IMPORTANCE_LOW))
        // Connected with reconnecting set shows the board name and a reconnecting note. Every
        // other state counts as not connected.
        val text = when (val s = BoardConnection.state.value) {
            is ConnState.Connected ->
                if (s.reconnecting) "${s.boardName} · yeniden bağlanılıyor…" else "${s.boardName} tahtasına bağlı"
            else -> "Tahtaya bağlı değil"
        }
        val open = PendingIntent.getActivity(
            context, 11, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Tahta bağlantısı")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }
}
