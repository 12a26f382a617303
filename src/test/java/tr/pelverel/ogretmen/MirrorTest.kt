/*
 * Starts MainActivity from the launcher intent, the way a user would, then pairs with a PIN-less
 * BoardStandIn and starts screen mirroring; @Config swaps in shadows for the encoder, mirror
 * display, playback capture and gesture dispatch. The setup answers two activity-for-result
 * requests in order, the QR scanner and the screen-capture consent, then waits for the first
 * video-config line and a few video packets. The tests cover sound and do-not-disturb handling,
 * pauses from the overlay menu, privacy and notifications, new stream settings and rotation, and
 * touch and navigation events sent from the board back to the phone. All waiting goes through
 * until, which idles the main looper and sleeps in real time under a 10-second deadline. expect
 * moves the seen cursor forward, so each test's expected board lines must arrive in the order
 * written.
 */
package tr.pelverel.ogretmen

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import tr.pelverel.robolectric.GestureStandIn
import tr.pelverel.robolectric.Host
import tr.pelverel.robolectric.ShadowEncoderCodec
import tr.pelverel.robolectric.ShadowMirrorDisplay
import tr.pelverel.robolectric.ShadowPlaybackCapture
import tr.pelverel.tahta.BoardStandIn

/**
 * Mirroring from the launcher activity as a user starts it: pair from the QR code, "Yansıtmayı
 * başlat", allow screen capture; then the board stand-in sees the stream, pauses, settings, touches.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEncoderCodec::class, ShadowMirrorDisplay::class, ShadowPlaybackCapture::class, GestureStandIn::class])
class MirrorTest {
    private lateinit var ui: ActivityController<MainActivity>
    private val activity get() = ui.get()
    /**
     * With no PIN on the board, the scanned QR text alone is enough to pair.
     */
    private val board = BoardStandIn(pin = null).start()
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * TouchService is bound as an accessibility service; its overlay windows and dispatched
     * gestures are read through its shadow.
     */
    private lateinit var touch: ServiceController<TouchService>
    /**
     * Index into board.events() just past the last line expect matched; later expects search only
     * after it.
     */
    private var seen = 0

    @Before
    fun startMirroring() {
        Host.install()
        // Audio permission and notification-policy access are granted up front, so sound is
        // captured and the DND filter can be changed during mirroring.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        touch = Host.bindAccessibility(TouchService::class.java)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() requires exactly one launcher activity in the package; its class name is then
        // set on the intent.
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        launch.setClassName(info.packageName, info.name)
        // setup() takes the activity through create, start, resume and visible before any click.
        ui = Robolectric.buildActivity(MainActivity::class.java, launch).setup()

        click("Tahta ekle")
        // "Tahta ekle" must start an activity with the scanner's SCAN action; it is answered with
        // the board's QR text in SCAN_RESULT.
        answer("com.google.zxing.client.android.SCAN", Intent().putExtra("SCAN_RESULT", board.qrText()))
        until { BoardConnection.state.value is ConnState.Connected }
        click("Yansıtmayı başlat")
        // Answers whichever activity was started next, which is the capture consent screen, with
        // the result Host provides.
        answer(null, Host.captureResult())
        // Pumping services starts MirrorService once consent has been given.
        Host.pumpServices()
        val (w, h) = ScreenInfo.realSize(app)
        // The first config uses the full real screen size, with camera=0 and rotation=0.
        expect("video-config ${w}x${h} camera=0 rotation=0")
        // More than three packets shows the stream is flowing and not just set up.
        until { board.videoPackets > 3 }
    }

    @After
    fun tearDown() {
        // Stops mirroring before disconnecting, then resets the shared settings (sound, automatic
        // DND, stream values) to their defaults, so the next test starts from the same state.
        MirrorService.instance?.requestStop()
        BoardConnection.disconnect()
        PairedBoards.boards.value.forEach { PairedBoards.remove(it.id) }
        Controls.audio = true
        Dnd.setAuto(app, true)
        StreamSettings.save(StreamSettings.Values())
        // Idling and pumping let the stop and disconnect finish before the service, the activity
        // and finally the board are torn down.
        main.idle()
        Host.pumpServices()
        touch.destroy()
        ui.destroy()
        main.idle()
        board.close()
    }

    @Test
    fun mirrorsScreenAndSoundWithDndUntilTheBoardStops() {
        until { board.audioPackets > 3 }
        // While mirroring with automatic DND, the interruption filter is set to alarms only.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)
        assertTrue(Host.pumpServices().any { it is MirrorService })

        click("Ses")   // ses kapalı: ses paketi gitmez
        assertEquals(false, Controls.audioEnabled.value)
        // Audio packets stop growing once sound is off, while video packets keep coming.
        steady { board.audioPackets }
        val video = board.videoPackets
        until { board.videoPackets > video }

        // Ends the stream from the board's side. The app answers with video-stop, stops its own
        // service, clears running and instance, and restores the ALL filter.
        board.stopStream()
        expect("video-stop")
        until { Host.pumpServices().none { it is MirrorService } }   // servis kendini durdurdu
        assertEquals(false, MirrorService.running.value)
        assertNull(MirrorService.instance)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
    }

    @Test
    fun pausesFromTheMenuTheCardAndPrivacy() {
        // Yüzen menü: düğme → "Paylaşımı durdur".
        main.idleFor(Duration.ofSeconds(1))
        // The menu button is found among the service's overlay views by its class's simple name.
        val bubble = overlay().single { it.javaClass.simpleName == "BubbleView" }
        tap(bubble)
        // The menu item is a plain TextView in an overlay window and is clicked directly.
        overlayTexts().single { it.text == "Paylaşımı durdur" }.performClick()
        main.idleFor(Duration.ofMillis(500))
        // A pause chosen from the menu sends code 1, and the stream goes quiet.
        expect("pause code=1")
        assertTrue(MirrorService.manualPaused.value)
        steady { board.videoPackets }

        // Bildirim çekmecesi açılıp kapanınca gizlilik biti.
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.systemui")
        // A systemui window raises code 3. Leaving it for another app goes back to 1, not 0,
        // because the manual pause still holds.
        expect("pause code=3")
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.notlar")
        expect("pause code=1")

        // Karttan devam.
        click("Devam et")
        // Resuming from the card clears every pause, so code 0 is sent and video starts again.
        expect("pause code=0")
        val before = board.videoPackets
        until { board.videoPackets > before }

        // Rahatsız etmeyin kapalıyken gelen bildirim 5 sn duraklatır.
        click("Rahatsız etmeyin")
        // Turning automatic DND off restores the ALL filter, so incoming notifications can show.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        // A notification event with a Notification object causes a code 2 pause.
        event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "com.example.notlar", Notification())
        expect("pause code=2")
        // Advancing the looper 6 seconds passes the 5-second notification pause, which ends with
        // code 0.
        main.idleFor(Duration.ofSeconds(6))
        expect("pause code=0")
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    fun newSettingsAndRotationSendNewConfigs() {
        // Saving settings during a live stream sends a new config without restarting the stream
        // from the UI.
        StreamSettings.save(StreamSettings.Values(fps = 24, scalePercent = 50, bitrateMbps = 4))
        val (w, h) = ScreenInfo.realSize(app)
        // A 50% scale halves each side, and `and 1.inv()` clears the lowest bit to round down to
        // an even number; for example, half of 501 becomes 500.
        expect("video-config ${w / 2 and 1.inv()}x${h / 2 and 1.inv()} camera=0 rotation=0")
        // Yüzeyden beslenen kodlayıcıda seçilen FPS bir üst sınırdır.
        until {
            // Reads the private encoder field and its codec by reflection, then polls until the
            // codec's input format carries a 24 fps cap.
            val encoder = ReflectionHelpers.getField<Any?>(MirrorService.instance, "encoder")
            encoder != null && ReflectionHelpers.getField<MediaCodec>(encoder, "codec").inputFormat
                .getFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, 0f) == 24f
        }

        // Switching to landscape must produce a fresh config with the new, wider size.
        Host.setQualifiers("+land")
        val (lw, lh) = ScreenInfo.realSize(app)
        assertTrue(lw > lh)
        expect("video-config ${lw / 2 and 1.inv()}x${lh / 2 and 1.inv()} camera=0 rotation=0")
        // Sağ kenardaki menü düğmesi yatay ekranda da sağda kalır.
        val bubble = overlay().single { it.javaClass.simpleName == "BubbleView" }.layoutParams as WindowManager.LayoutParams
        // The button's centre (x plus half its width) is in the right half of the landscape width.
        assertTrue(bubble.x + bubble.width / 2 > lw / 2)
        val before = board.videoPackets
        // Video keeps flowing after the reconfiguration.
        until { board.videoPackets > before }
    }

    @Test
    fun boardSwipeAndBackReachThePhone() {
        // The shadow records every gesture and global action the service dispatches.
        val shadow = shadowOf(touch.get())
        for (i in 0..5) {
            // Pointer 0 starts with code 0, then moves with code 1 in 0.1 steps from x 0.2 to 0.7.
            board.touch(if (i == 0) 0 else 1, 0, 0.2f + i * 0.1f, 0.5f)
            // Each step waits 40 ms of real time and also advances the looper 40 ms, so the app
            // sees the events spaced out on both clocks.
            Thread.sleep(40)
            main.idleFor(Duration.ofMillis(40))
        }
        // Code 2 at x 0.8 ends the swipe.
        board.touch(2, 0, 0.8f, 0.5f)
        // Takes the first stroke of each dispatched gesture, in dispatch order.
        val strokes = { shadow.gesturesDispatched.map { it.description().getStroke(0) } }
        // Waits until the last dispatched stroke no longer continues, meaning the chain has
        // finished.
        until { main.idleFor(Duration.ofMillis(20)); strokes().lastOrNull()?.willContinue() == false }
        // Tek bir zincir: her parça bir öncekini sürdürür, yalnız sonuncusu parmağı kaldırır.
        assertTrue(strokes().size > 2)
        assertTrue(strokes().dropLast(1).all { it.willContinue() })

        // İki parmak: biri dururken öteki kayar, sonra duran da kayar ve ikisi kalkar.
        val sent = shadow.gesturesDispatched.size
        // Two pointers go down at (0.3, 0.3) and (0.6, 0.6). Pointer 0 then moves four times while
        // pointer 1 stays still, and on the fifth step pointer 1 moves to (0.8, 0.6).
        board.touch(0, 0, 0.3f, 0.3f)
        board.touch(0, 1, 0.6f, 0.6f)
        for (i in 1..5) {
            if (i < 5) board.touch(1, 0, 0.3f + i * 0.1f, 0.3f) else board.touch(1, 1, 0.8f, 0.6f)
            Thread.sleep(40)
            main.idleFor(Duration.ofMillis(40))
        }
        // Both pointers end with code 2.
        board.touch(2, 0, 0.8f, 0.3f)
        board.touch(2, 1, 0.8f, 0.6f)
        // Counts, across only the gestures dispatched since sent, the strokes that do not
        // continue, one for each lifted finger.
        val ended = {
            shadow.gesturesDispatched.drop(sent).map { it.description() }
                .sumOf { g -> (0 until g.strokeCount).count { !g.getStroke(it).willContinue() } }
        }
        until { main.idleFor(Duration.ofMillis(20)); ended() == 2 }
        // A nav code of 1 from the board must lead to the Back global action.
        board.nav(1)
        until { AccessibilityService.GLOBAL_ACTION_BACK in shadow.globalActionsPerformed }
    }

    /** Answers the activity the app started for a result (matched by action, or any other). */
    private fun answer(action: String?, data: Intent) {
        // Idling first makes sure the pending start-for-result has been recorded.
        main.idle()
        val shadow = shadowOf(activity)
        while (true) {
            // Each call takes the next recorded start. Starts that don't match the action are
            // dropped, and running out of starts fails with the action name.
            val started = shadow.nextStartedActivityForResult ?: throw AssertionError("Açılan etkinlik yok: $action")
            if (action == null || started.intent.action == action) {
                // The result is delivered with RESULT_OK and the given data, as the started
                // activity would return it.
                shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
                return
            }
        }
    }

    /** Clicks the composed node (a button, a switch row) that shows [text], as a tap would. */
    private fun click(text: String) {
        // Searches the view tree depth-first for the first view that is a Compose root, to reach
        // its semantics tree.
        fun root(v: View): RootForTest? =
            v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        // Returns the first node, depth-first, whose text list has an exact match for text.
        fun find(n: SemanticsNode): SemanticsNode? =
            n.takeIf { n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
                ?: n.children.firstNotNullOfOrNull(::find)
        // Idles 100 ms before the lookup so recomposition from earlier steps has settled.
        main.idleFor(Duration.ofMillis(100))
        val node = find(root(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode) ?: throw AssertionError("Yok: $text")
        // Calls the node's OnClick action directly; config[] throws if the node has none.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        main.idleFor(Duration.ofMillis(100))
    }

    private fun until(match: () -> Boolean) {
        // Wall-clock deadline, 10 seconds from the first check.
        val deadline = System.currentTimeMillis() + 10_000
        while (!match()) {
            // On timeout, the failure message lists the board's events.
            assertTrue("Zaman aşımı; olaylar: ${board.events()}", System.currentTimeMillis() < deadline)
            main.idle()
            Thread.sleep(20)
        }
    }

    /** Waits for [line] among the board's events after the last one expected. */
    private fun expect(line: String) = until {
        // For example, with seen = 3 and a match at offset 2 in the rest of the log, seen becomes
        // 6.
        val i = board.events().drop(seen).indexOf(line)
        if (i >= 0) seen += i + 1
        i >= 0
    }

    /** The counter stops growing. */
    private fun steady(count: () -> Long) {
        // The first 300 ms lets packets already in flight arrive; the count must then hold for 400
        // ms.
        Thread.sleep(300)
        val n = count()
        Thread.sleep(400)
        assertEquals(n, count())
    }

    private fun event(type: Int, pkg: String, data: Notification? = null) {
        // Calls the service's event callback directly with the given package and optional
        // Notification, then idles.
        touch.get().onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = pkg; parcelableData = data })
        main.idle()
    }

    /**
     * Lists the views the service's shadow WindowManager holds, which are its overlay windows.
     */
    private fun overlay(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(touch.get().getSystemService(WindowManager::class.java)).views

    private fun overlayTexts(): List<TextView> {
        // Collects only leaf views; groups are walked but not kept.
        fun all(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)
        return overlay().flatMap(::all).filterIsInstance<TextView>()
    }

    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        // Sends a down at (5, 5) in the view's own coordinates, followed by an up 50 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        main.idle()
    }
}
