package tr.pelverel.ogretmen

import android.Manifest
import android.app.Application
import android.hardware.camera2.CaptureRequest
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tr.pelverel.robolectric.CameraStandIn
import tr.pelverel.robolectric.Host
import tr.pelverel.robolectric.PreviewSurfaceStandIn
import tr.pelverel.robolectric.ShadowEncoderCodec
import tr.pelverel.tahta.BoardStandIn

/** The document camera from the board screen, against the board stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraStandIn::class, PreviewSurfaceStandIn::class, ShadowEncoderCodec::class])
class CameraTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val board = BoardStandIn(pin = null).start()
    private val idle = { shadowOf(Looper.getMainLooper()).idle() }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Host.install()
        val qr = PairingQr.parse(board.qrText())!!
        BoardConnection.pair(qr.hosts, qr.port, qr.code, qr.pending, "Ayşe Öğretmen")
        until { rule.onAllNodes(hasText("Belge kamerası")).fetchSemanticsNodes().isNotEmpty() }
    }

    @After
    fun tearDown() {
        CameraStream.close()
        BoardConnection.disconnect()
        PairedBoards.boards.value.forEach { PairedBoards.remove(it.id) }
        idle()
        board.close()
    }

    /** Taps "Belge kamerası" (with or without a camera on the phone) and waits for the camera screen. */
    private fun openCamera(camera: Boolean = true) {
        if (camera) CameraStandIn.install(app)
        rule.onNodeWithText("Belge kamerası").performScrollTo().performClick()
        until { CameraStream.state.value == if (camera) CameraStream.State.On else CameraStream.State.Opening }
        rule.onNodeWithText("Belge kamerası · Tahta 1").assertExists()
    }

    /** Waits, running the main looper, until [done]. */
    private fun until(done: () -> Boolean) = rule.waitUntil(10_000) { idle(); done() }

    private fun awaitPackets(more: Long) {
        val target = board.videoPackets + more
        until { board.videoPackets >= target }
    }

    private fun awaitRequest(match: (CaptureRequest) -> Boolean) =
        until { CameraStandIn.lastRequest?.let(match) == true }

    @Test
    fun cameraScreenStreamsToBoard() {
        openCamera()
        listOf("Döndür", "Dondur", "Kapat", "Fener").forEach { rule.onNodeWithText(it).assertExists() }
        board.await(idle = idle) { it == "video-config 1920x1080 camera=1 rotation=${CameraStream.rotation.value}" }
        awaitPackets(3)
    }

    @Test
    fun rotateFreezeTorchAndZoom() {
        openCamera()
        val turn = (CameraStream.rotation.value + 1) % 4
        rule.onNodeWithText("Döndür").performClick()
        board.await(idle = idle) { it == "rotation $turn" }

        awaitPackets(1)
        rule.onNodeWithText("Dondur").performClick()
        Thread.sleep(300)
        val still = board.videoPackets
        Thread.sleep(500)
        assertEquals(still, board.videoPackets)
        rule.onNodeWithText("Devam").performClick()
        awaitPackets(3)

        rule.onNodeWithText("Fener").performClick()
        awaitRequest { it.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH }
        rule.onNodeWithText("Feneri kapat").assertExists()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        awaitRequest { it.get(CaptureRequest.CONTROL_ZOOM_RATIO) == 2f }
    }

    @Test
    fun boardStopAndBackKeyCloseTheScreen() {
        openCamera()
        board.stopStream()
        until { rule.onAllNodes(hasText("Belge kamerası")).fetchSemanticsNodes().isNotEmpty() }
        board.await(idle = idle) { it == "video-stop" }

        openCamera()
        rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        until { rule.onAllNodes(hasText("Belge kamerası")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(CameraStream.State.Closed, CameraStream.state.value)
        until { board.events().count { it == "video-stop" } == 2 }
    }

    @Test
    fun phoneWithoutCamera() {
        openCamera(camera = false)
        rule.onNodeWithText("Bu telefonda kullanılabilir kamera bulunamadı.").assertExists()
        assertEquals(0, board.events().count { it.startsWith("video-config") })
    }
}
