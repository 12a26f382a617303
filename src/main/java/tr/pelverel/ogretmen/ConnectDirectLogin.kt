package tr.pelverel.ogretmen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Rescans the LAN for the board and logs in, trying a freshly found host before the stored direct hosts. */
internal suspend fun connectDirectLogin(
    board: PairedBoard,
    teacherName: MutableState<String>,
) {
    // Scanning runs on Dispatchers.IO; if the scan misses this board, only the stored direct hosts
    // are tried.
    val here = withContext(Dispatchers.IO) { Discovery.scan() }.firstOrNull { it.id == board.id }
    // listOfNotNull drops a missing scan host, so a fresh host is tried first.
    BoardConnection.login(board, listOfNotNull(here?.host) + directHosts(board.hosts), connectScreenName(teacherName))
}
