package tr.pelverel.ogretmen

/** Orders the board whose id matches the captured id first. */
internal class TopIdComparator(private val topId: String) : Comparator<PairedBoard> {
    /**
     * Swapped arguments sort true first; other boards tie, so a stable sort keeps their order.
     */
    override fun compare(a: PairedBoard, b: PairedBoard): Int =
        compareValues(b.id == topId, a.id == topId)
}
