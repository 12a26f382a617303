package tr.pelverel.ogretmen

/** Forwards a touch toggle to [Controls.setTouch]. */
internal class TouchSetter(private val controls: Controls) : (Boolean) -> Unit {
    /**
     * Passes the toggle's state through unchanged, letting this act as a plain callback.
     */
    override fun invoke(enabled: Boolean) {
        controls.setTouch(enabled)
    }
}
