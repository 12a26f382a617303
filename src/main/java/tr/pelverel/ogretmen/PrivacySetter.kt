package tr.pelverel.ogretmen

/** Forwards a privacy toggle to [Controls.setPrivacy]. */
internal class PrivacySetter(private val controls: Controls) : (Boolean) -> Unit {
    /**
     * Passes the toggle's state through unchanged, letting this act as a plain callback.
     */
    override fun invoke(enabled: Boolean) {
        controls.setPrivacy(enabled)
    }
}
