package tr.pelverel.ogretmen

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.zxing.client.android.Intents
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import tr.pelverel.robolectric.Host
import tr.pelverel.tahta.BoardStandIn

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Lets the phone run (main looper, its clock, the services it asks for) until [done]. */
fun AppRule.waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) = waitUntil(timeoutMs) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    Host.pumpServices()
    done()
}

/** Idles the phone while the stand-in is awaited. */
fun AppRule.idle(): () -> Unit = {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    Host.pumpServices()
    waitForIdle()
}

fun AppRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** Answers the next activity started for a result that [match]es, as the user would in it. */
fun AppRule.answer(result: Intent?, code: Int = Activity.RESULT_OK, match: (Intent) -> Boolean) {
    val shadow = shadowOf(activity)
    while (true) {
        val started = shadow.nextStartedActivityForResult ?: error("Beklenen ekran açılmadı")
        if (match(started.intent)) return shadow.receiveResult(started.intent, code, result)
    }
}

/** "Tahta ekle": the QR scanner reads the stand-in's QR code, then the PIN is typed if asked. */
fun AppRule.addBoard(board: BoardStandIn, pin: String?) {
    click("Tahta ekle")
    answer(Intent().putExtra(Intents.Scan.RESULT, board.qrText())) { it.component?.className?.endsWith("CaptureActivity") == true }
    if (pin != null) {
        waitFor { onAllNodes(androidx.compose.ui.test.hasText("Ekle")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("PIN").performTextInput(pin)
        onNodeWithText("Ekle").performClick()
    }
}

/** Pairs through the connect screen and waits for the board screen. */
fun AppRule.pairThroughUi(board: BoardStandIn) {
    addBoard(board, board.pin)
    waitFor { BoardConnection.state.value is ConnState.Connected }
    onNodeWithText("Bağlantıyı kes").assertExists()
}

/** What every UI test leaves behind: no connection, no paired boards, the stand-in closed. */
fun AppRule.reset(board: BoardStandIn) {
    BoardConnection.disconnect()
    PairedBoards.boards.value.forEach { PairedBoards.remove(it.id) }
    FileSender.items.value.forEach { FileSender.remove(it.key) }
    idle()()
    board.close()
}
