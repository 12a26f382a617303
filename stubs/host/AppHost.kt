/*
 * Stand-in for the Android device that runs the app: the README's start command. Robolectric is the
 * host; this glue only does the host's part. It launches the manifest's launcher activity the way
 * the launcher does, keeps the main looper running (and starts the services the app asks for, as the
 * system would), then prints the texts on the screen and writes a PNG of it.
 * Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false [-Dhost.seconds=5] [-Dhost.png=target/ekran.png]
 */
package tr.pelverel.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tr.pelverel.robolectric.Host

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppHost {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Host.install()
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, launch).setup().get()

        val until = System.currentTimeMillis() + (System.getProperty("host.seconds") ?: "5").toLong() * 1000
        while (System.currentTimeMillis() < until) {
            runLooper()
        }

        val root = activity.window.decorView
        println("---- ekrandaki metinler ----")
        texts(root).forEach(::println)
        val png = File(System.getProperty("host.png") ?: "target/ekran.png")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        png.absoluteFile.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- ekran görüntüsü: ${png.absolutePath} (${root.width}x${root.height}) ----")
    }

    /** One turn of the device: due main-thread work runs, requested services are started. */
    private fun runLooper() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Host.pumpServices()
        Thread.sleep(50)
    }

    private fun texts(view: View): List<String> = when {
        view is RootForTest -> mutableListOf<String>().also { collect(view.semanticsOwner.unmergedRootSemanticsNode, it) }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach { collect(it, out) }
    }
}
