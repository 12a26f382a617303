package tr.pelverel.ogretmen

import android.app.Application
import android.content.Context

/** Uygulama sınıfı; nesnelerin kullandığı bağlamı tutar ve açılışta kayıtları yükler. */
class PelveRelApp : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
        PairedBoards.load()
        UsageStats.init(this)
        Dnd.init(this)
    }

    companion object {
        lateinit var context: Context
            private set
    }
}
