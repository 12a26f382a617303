package tr.pelverel.ogretmen

/**
 * Playback scheduler: replays recorded touch input offset by a fixed [delayMs]. Pure logic —
 * [plan] emits drawable segments for the delay boundary, [commit] advances playback state.
 */
class TouchPlayback(private val delayMs: Long) {

    /** Result of [plan]: either strokes to draw now or nothing to draw yet. */
    sealed class Plan {
        data class Segment(val strokes: List<Stroke>) : Plan()
        /** Nothing drawable now. [wakeAt] is the earliest `now` at which a pending sample or an
         *  unstarted finger comes into range; null when nothing is pending. */
        data class Idle(val wakeAt: Long?) : Plan()
    }

    data class Stroke(val id: Long, val start: Boolean, val points: List<Point>, val end: Boolean)
    data class Point(val x: Float, val y: Float)

    private class Sample(val t: Long, val p: Point)

    private class Finger(val id: Long, val slot: Int, val downT: Long) {
        var playedT = 0L          // last local-timeline time already committed (when started)
        var started = false
        var upT: Long? = null
        val samples = ArrayList<Sample>()
        var played = Point(0f, 0f)  // last point already drawn
    }

    private val fingers = ArrayList<Finger>()
    private val bySlot = HashMap<Int, Finger>()   // live gesture per slot
    private var nextId = 1L

    /** Local timeline = board timestamp + offset; kept while stable, re-anchored when the measured
     *  offset drops below it or grows by more than ten seconds. */
    private var offset: Long? = null

    fun isEmpty() = fingers.isEmpty()

    fun add(action: Int, slot: Int, x: Float, y: Float, boardMs: Long?, arrival: Long) {
        val t = localTime(boardMs, arrival)
        val p = Point(x, y)
        when (action) {
            0 -> {
                // If the slot's previous finger was never lifted, it ends at this new down time.
                bySlot[slot]?.let { if (it.upT == null) it.upT = t }   // defensive: slot recycled
                fingers += Finger(nextId++, slot, t).also { it.samples += Sample(t, p) }
                bySlot[slot] = fingers.last()
            }
            1 -> bySlot[slot]?.takeIf { it.upT == null }?.let { f ->
                // Sample times never run backwards within a finger.
                f.samples += Sample(maxOf(t, f.samples.last().t), p)
            }
            2, 3 -> bySlot[slot]?.takeIf { it.upT == null }
                ?.let { f ->
                    val u = maxOf(t, f.samples.last().t)
                    // Only action 2 carries the lift location; otherwise end the stroke where it
                    // last was.
                    f.samples += Sample(u, if (action == 2) p else f.samples.last().p)
                    f.upT = u
                    bySlot.remove(slot)
                }
        }
    }

    private fun localTime(boardMs: Long?, arrival: Long): Long {
        if (boardMs == null) return arrival
        val offs = arrival - boardMs
        val cur = offset
        // Keep the anchor unless the offset shrinks or grows by more than ten seconds.
        offset = if (cur == null || offs < cur || offs - cur > 10_000) offs else cur
        return boardMs + offset!!
    }

    fun plan(now: Long, segMs: Long, allowMixed: Boolean): Plan {
        // With now 2000, segMs 100 and delayMs 500, the window ends at local time 1600.
        val until = now + segMs - delayMs   // local-timeline end of the window to draw
        val started = fingers.filter { it.started }
        val due = fingers.filter { !it.started && it.downT <= until }
        // When nothing is running, also take starts up to GROUP_MS past the window so
        // near-simultaneous fingers begin together.
        val fresh = if (started.isEmpty() && due.isNotEmpty())
            // With until 1600, a finger going down at 1630 joins one at 1590.
            fingers.filter { !it.started && it.downT <= until + GROUP_MS } else due
        // New starts while tracks are running and mixing is not allowed: end the running tracks in
        // this segment; the starts wait for a later one.
        val burstUp = fresh.isNotEmpty() && started.isNotEmpty() && !allowMixed
        val strokes = ArrayList<Stroke>()
        val still = ArrayList<Stroke>()
        for (f in fingers) {
            // Unstarted fingers outside fresh wait, and with burstUp all new starts wait.
            if (!f.started && (f !in fresh || burstUp)) continue
            val end = minOf(until, f.upT ?: Long.MAX_VALUE)
            val ends = burstUp || f.upT.let { it != null && it <= until }
            if (!f.started) {
                val pts = path(f, f.downT, end, positionAt(f, f.downT))
                strokes += Stroke(f.id, start = true, points = pts, end = ends)
            } else {
                val pts = path(f, f.playedT, end, f.played)
                val moved = pts.size > 1 && pts.last() != f.played
                if (moved || ends) {
                    strokes += Stroke(f.id, false, pts, end = ends)
                } else {
                    // No visible movement (stationary hold): alone it sends no gesture, only the
                    // clock moves past it; beside other strokes it goes on as a still continuation,
                    // so its stroke stays chained.
                    f.playedT = end
                    still += Stroke(f.id, false, pts, end = false)
                }
            }
        }
        if (strokes.isEmpty()) {
            val wake = fingers.mapNotNull {
                // A started finger with no sample after playedT adds no wake time, so a held,
                // unmoving finger does not keep the scheduler waking.
                if (it.started) it.samples.firstOrNull { s -> s.t > it.playedT }?.t else it.downT
            }.minOrNull()?.let { it + delayMs - segMs }
            return Plan.Idle(wake)
        }
        return Plan.Segment(strokes + still)
    }

    /** Gesture delivery finished for [segment]: advance playback, drop finished fingers and restart
     *  ended ones that are still down. */
    fun commit(segment: Plan.Segment, now: Long, segMs: Long) {
        val until = now + segMs - delayMs
        for (s in segment.strokes) {
            // A stroke whose finger was cleared or restarted since plan is skipped.
            val f = fingers.firstOrNull { it.id == s.id } ?: continue
            f.started = true
            f.played = s.points.last()
            // Capped at upT so playedT never runs past the lift time.
            f.playedT = minOf(until, f.upT ?: Long.MAX_VALUE)
            // Reaching the lift within the window removes the finger; an end forced by burstUp
            // instead restarts it, so it resumes in a later segment.
            if (s.end && f.upT.let { it != null && it <= until }) {
                fingers.remove(f)
            } else if (s.end) {
                restartFrom(f)
            }
            // Prune consumed samples, keeping the last one at or before playedT for interpolation.
            while (f.samples.size > 1 && f.samples[1].t <= f.playedT) f.samples.removeAt(0)
        }
    }

    /** Ends and restarts every running track from its played position. */
    fun restartAll() {
        for (f in fingers.filter { it.started }) restartFrom(f)
    }

    /** End, then restart one gesture: a new finger starts at the played position and time, carrying
     *  the unplayed samples and the lift time. */
    private fun restartFrom(f: Finger) {
        val i = fingers.indexOf(f)
        fingers[i] = Finger(nextId++, f.slot, f.playedT).also {
            it.samples += Sample(f.playedT, f.played)
            // Samples at or before playedT are dropped because the new first sample already stands
            // for them.
            it.samples += f.samples.filter { s -> s.t > f.playedT }
            it.upT = f.upT
        }
        // Only a finger still live in its slot is rebound, so later samples from add go to the new
        // finger.
        if (bySlot[f.slot] == f) bySlot[f.slot] = fingers[i]
    }

    fun clear() {
        fingers.clear()
        bySlot.clear()
    }

    // Path from..to: start point, samples strictly between, interpolated end point.
    private fun path(f: Finger, from: Long, to: Long, start: Point): List<Point> {
        val pts = arrayListOf(start)
        for (s in f.samples) {
            if (s.t > from && s.t < to && s.p != pts.last()) pts += s.p
        }
        val end = positionAt(f, to)
        if (end != pts.last()) pts += end
        return pts
    }

    private fun positionAt(f: Finger, t: Long): Point {
        val s = f.samples
        // Every finger is created with one sample and pruning keeps at least one, so first() does
        // not fail.
        if (t <= s.first().t) return s.first().p
        for (i in 1 until s.size) {
            if (t <= s[i].t) {
                val (a, b) = s[i - 1] to s[i]
                // Equal timestamps take the later point and avoid dividing by zero.
                val k = if (b.t == a.t) 1f else (t - a.t).toFloat() / (b.t - a.t).toFloat()
                return Point(a.p.x + (b.p.x - a.p.x) * k, a.p.y + (b.p.y - a.p.y) * k)
            }
        }
        return s.last().p
    }

    companion object {
        /** Window within which first touches are started together when nothing is running. */
        const val GROUP_MS = 40L
    }
}
