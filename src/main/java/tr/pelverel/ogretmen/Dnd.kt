/*
 * Turns on alarms-only Do Not Disturb with full-screen and peek notifications hidden, and later
 * restores the previous setting. enable saves the old interruption filter and visual effects,
 * together with an ownership flag, before changing anything. disable restores from those saved
 * values and clears the flag, so it only undoes a mode this object turned on. Because the flag is
 * stored on disk, init can undo a mode left on by an earlier process when mirroring is not
 * running.
 */
package tr.pelverel.ogretmen

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Yansıtma sürerken "Rahatsız Etmeyin" modunu açar, bitince eski hâline
 * döndürür.
 *
 * Bildirim politikası erişimini kullanıcı sistem ayarından verir; erişim
 * yoksa mod açılmaz.
 */
object Dnd {
    private const val TAG = "Dnd"
    private const val PREFS = "rahatsiz_etmeyin"
    /**
     * The ownership flag is true only between a successful save in enable and the next disable.
     */
    private const val KEY_ACTIVE = "bizim_actik"
    private const val KEY_OLD_FILTER = "eski_mod"
    private const val KEY_OLD_EFFECTS = "eski_gorsel"
    private const val KEY_AUTO = "otomatik"

    // Tam ekran ve açılır (peek) bildirimleri gizler.
    private const val HIDE_VISUALS = NotificationManager.Policy.SUPPRESSED_EFFECT_FULL_SCREEN_INTENT or
            NotificationManager.Policy.SUPPRESSED_EFFECT_PEEK

    /**
     * Stays true until init loads the saved choice.
     */
    private val _auto = MutableStateFlow(true)
    val auto: StateFlow<Boolean> = _auto.asStateFlow()

    fun init(context: Context) {
        _auto.value = prefs(context).getBoolean(KEY_AUTO, true)
        // Yansıtma çalışmıyorsa bizim açtığımız mod geri alınır.
        if (!MirrorService.running.value) disable(context)
    }

    fun hasAccess(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted

    fun setAuto(context: Context, enabled: Boolean) {
        _auto.value = enabled
        prefs(context).edit().putBoolean(KEY_AUTO, enabled).apply()
        // When mirroring is not running, the choice is only stored and takes effect at the next
        // enable.
        if (MirrorService.running.value) {
            if (enabled) enable(context) else disable(context)
        }
    }

    fun enable(context: Context) {
        val prefs = prefs(context)
        if (!_auto.value) return
        if (!hasAccess(context)) return
        // Keeps a second enable from overwriting the saved state with the Do Not Disturb state
        // this object set itself.
        if (prefs.getBoolean(KEY_ACTIVE, false)) return // bizimki zaten açık

        val manager = context.getSystemService(NotificationManager::class.java)
        try {
            val eski = manager.notificationPolicy
            // Eski hâl hemen diske yazılır (commit).
            prefs.edit()
                .putBoolean(KEY_ACTIVE, true)
                .putInt(KEY_OLD_FILTER, manager.currentInterruptionFilter)
                .putInt(KEY_OLD_EFFECTS, eski.suppressedVisualEffects)
                .commit()
            // Mevcut görsel bastırmalar korunur, üstüne HIDE_VISUALS eklenir.
            manager.notificationPolicy = NotificationManager.Policy(
                eski.priorityCategories, eski.priorityCallSenders, eski.priorityMessageSenders,
                eski.suppressedVisualEffects or HIDE_VISUALS,
            )
            // While mirroring, only alarms get through.
            manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
            Log.i(TAG, "Rahatsız Etmeyin açıldı")
        } catch (e: SecurityException) {
            Log.w(TAG, "Rahatsız Etmeyin açılamadı", e)
            // Clearing the flag makes a later disable skip the restore.
            prefs.edit().putBoolean(KEY_ACTIVE, false).apply()
        }
    }

    fun disable(context: Context) {
        val prefs = prefs(context)
        // There is nothing to restore unless this object turned the mode on.
        if (!prefs.getBoolean(KEY_ACTIVE, false)) return

        val manager = context.getSystemService(NotificationManager::class.java)
        try {
            if (hasAccess(context)) {
                val mevcut = manager.notificationPolicy
                // Only the visual effects are restored, and the priority categories and senders
                // stay as they are now. For example, if the saved effects were 0,
                // FULL_SCREEN_INTENT|PEEK goes back to 0.
                manager.notificationPolicy = NotificationManager.Policy(
                    mevcut.priorityCategories, mevcut.priorityCallSenders,
                    mevcut.priorityMessageSenders,
                    // Kaydedilen eski görsel ayar geri yüklenir.
                    prefs.getInt(KEY_OLD_EFFECTS, mevcut.suppressedVisualEffects),
                )
                // Falls back to allowing all interruptions if no filter was saved.
                manager.setInterruptionFilter(
                    prefs.getInt(KEY_OLD_FILTER, NotificationManager.INTERRUPTION_FILTER_ALL),
                )
                Log.i(TAG, "Rahatsız Etmeyin eski haline döndü")
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "Rahatsız Etmeyin geri alınamadı", e)
        }
        // The flag is cleared even when access is gone or the restore threw, so the next enable
        // saves a fresh previous state.
        prefs.edit().putBoolean(KEY_ACTIVE, false).apply()
    }

    /** Rahatsız Etmeyin'i bu uygulama mı açtı. */
    fun isActive(context: Context): Boolean = prefs(context).getBoolean(KEY_ACTIVE, false)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
