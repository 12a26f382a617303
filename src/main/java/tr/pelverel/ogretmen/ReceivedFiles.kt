package tr.pelverel.ogretmen

// SKELETON — to be implemented.
object ReceivedFiles {
    fun handle(payload: ByteArray): Unit = TODO()
}
