package tr.pelverel.ogretmen

import android.Manifest
import android.content.pm.PackageManager
import android.app.Application
import android.hardware.camera2.CaptureRequest
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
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
import org.junit.Assert.assertTrue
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

    /** Taps "Belge kamerası" and waits for the camera screen to stream. */
    private fun openCamera() {
        CameraStandIn.install(app)
        rule.onNodeWithText("Belge kamerası").performScrollTo().performClick()
        until { CameraStream.state.value == CameraStream.State.On }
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
    fun afterADropTheBoardGetsTheCameraConfigAgain() {
        openCamera()
        val config = "video-config 1920x1080 camera=1 rotation=${CameraStream.rotation.value}"
        board.await(idle = idle) { it == "key-frame" }
        val before = board.events().size
        board.drop()
        board.await(idle = idle) { it.startsWith("session mode=1") }
        until { board.events().drop(before).let { it.indexOf(config) in 0 until it.lastIndexOf("key-frame") } }
        assertTrue("video-stop" !in board.events())
        assertEquals(CameraStream.State.On, CameraStream.state.value)
    }

    @Test
    fun cameraPermissionRefused() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("Belge kamerası").performScrollTo().performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        until { rule.onAllNodes(hasText("Bu telefonda kullanılabilir kamera bulunamadı.")).fetchSemanticsNodes().isNotEmpty() }
        // Dönen bir gösterge kalmaz; Geri tahta ekranına döner.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertDoesNotExist()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        until { rule.onAllNodes(hasText("Belge kamerası")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, board.events().count { it.startsWith("video-config") })
    }
}
