package tr.pelverel.ogretmen

/** Forwards an audio toggle to [Controls.setAudio]. */
internal class AudioSetter(private val controls: Controls) : (Boolean) -> Unit {
    /**
     * Passes the toggle's state through unchanged, letting this act as a plain callback.
     */
    override fun invoke(enabled: Boolean) {
        controls.setAudio(enabled)
    }
}
