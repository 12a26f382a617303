package tr.pelverel.ogretmen

/** Forwards a privacy delay toggle to [Controls.setPrivacyDelay]. */
internal class PrivacyDelaySetter(private val controls: Controls) : (Boolean) -> Unit {
    /**
     * Passes the toggle's state through unchanged, letting this act as a plain callback.
     */
    override fun invoke(enabled: Boolean) {
        controls.setPrivacyDelay(enabled)
    }
}
