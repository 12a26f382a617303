/*
 * Handles file messages from the board. handle parses a length-prefixed name and writes the rest
 * of the payload into the public Downloads folder. It uses MediaStore on API 29 and later and a
 * direct file write before that. It then posts a separate notification saying whether saving
 * worked.
 */
package tr.pelverel.ogretmen

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.IOException
import kotlin.text.Charsets

/** Tahtanın telefona gönderdiği dosyalar İndirilenler klasörüne kaydedilir ve bildirilir. */
object ReceivedFiles {
    private const val TAG = "ReceivedFiles"
    private const val CHANNEL_ID = "gelen_dosya"
    /**
     * Each notification takes the next id, starting at 100, so earlier file notices are not
     * replaced.
     */
    private var nextId = 100

    /** FILE (0x94): [ad uzunluğu u16 LE][ad UTF-8][veri]. */
    fun handle(payload: ByteArray) {
        if (payload.size < 2) return
        // The length is little-endian. Bytes 0x05 0x00 give 5, and bytes 0x00 0x01 give 256.
        val n = (payload[0].toInt() and 0xFF) or ((payload[1].toInt() and 0xFF) shl 8)
        // A payload too short for its declared name is dropped without any notification.
        if (payload.size < 2 + n) return
        // Yol parçaları atılır; dosya yalnız İndirilenler'e yazılır.
        val name = String(payload, 2, n, Charsets.UTF_8).substringAfterLast('/').substringAfterLast('\\').ifBlank { "tahta-dosyasi" }
        val text = try {
            // The file data starts right after the name. If the payload ends there, an empty file
            // is written.
            save(name, payload, 2 + n)
            "$name İndirilenler klasörüne kaydedildi"
        } catch (e: Exception) {
            Log.w(TAG, "Dosya kaydedilemedi: $name", e)
            "$name kaydedilemedi"
        }
        notify(text)
    }

    private fun save(name: String, data: ByteArray, offset: Int) {
        val context = PelveRelApp.context
        if (SDK_INT >= VERSION_CODES.Q) {
            val cr = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                // IS_PENDING 1 hides the entry while it is being written. It is set back to 0
                // after the write.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            // A null insert or stream becomes an IOException. handle catches it and reports the
            // failure.
            val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: throw IOException("MediaStore kaydı açılamadı")
            (cr.openOutputStream(uri) ?: throw IOException("Dosya açılamadı")).use { it.write(data, offset, data.size - offset) }
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            cr.update(uri, values, null, null)
        } else {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            // Before API 29 the file is written directly. An existing file with the same name is
            // overwritten.
            File(dir, name).outputStream().use { it.write(data, offset, data.size - offset) }
        }
    }

    private fun notify(text: String) {
        val context = PelveRelApp.context
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Tahtadan gelen dosyalar", NotificationManager.IMPORTANCE_DEFAULT))
        // Tapping the notification opens the system downloads view.
        val open = PendingIntent.getActivity(
            context, 12, Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), PendingIntent.FLAG_IMMUTABLE,
        )
        nm.notify(
            nextId++,
            Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Tahtadan dosya geldi")
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
    }
}
