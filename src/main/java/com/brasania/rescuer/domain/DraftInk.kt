/*
 * Pure helper functions for ink strokes. They thin and smooth raw pointer points, derive
 * pressure-scaled and highlighter-scaled widths, hit-test strokes against an eraser circle, and
 * clip strokes for partial erasing. Erasing runs in two stages: hitIndicesOnSegment samples the
 * eraser movement to find the touched strokes, then erasePixels runs clipStroke at denser centres
 * and puts each touched stroke's surviving pieces in its place. The colour helpers build opaque
 * ARGB from HSV and read hue and value back. bounds and encode/decode give the padded extent and
 * the JSON form of a stroke list.
 */
package com.brasania.rescuer.domain

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.math.hypot
import kotlin.math.sqrt

/** 잉크/지우개 로직의 순수 함수집합. */
object DraftInk {

    /**
     * simplify compares squared distances, so the default 1.6 px becomes a threshold of 2.56.
     */
    const val MIN_STEP_PX = 1.6f // points simplification
    const val ERASER_RADIUS_PX = 14f
    const val MIN_WIDTH_DP = 1.5f
    const val MAX_WIDTH_DP = 12f
    const val HIGHLIGHTER_ALPHA = 0.35f // 35%
    /**
     * Applied to the stored width of highlighter strokes in renderWidth, clipStroke and bounds, so
     * rendering, partial erase and the bounding box all use the painted width.
     */
    const val HIGHLIGHTER_SCALE = 4.6f

    /** 기본 펜 색 / 형광펜색 ARGB. */
    val DEFAULT_PEN_COLOR_ARGB: Int = 0xFF1B1B1B.toInt()
    val DEFAULT_HIGHLIGHT_COLOR_ARGB: Int = 0xFFFFE44D.toInt()

    /** 기본 펜 / 형광펜 굵기(dp). */
    const val DEFAULT_PEN_WIDTH_DP = 3.5f
    const val DEFAULT_HIGHLIGHT_WIDTH_DP = 2.6f

    /**
     * With encodeDefaults off, properties equal to their defaults are left out of the JSON;
     * ignoreUnknownKeys lets decode accept JSON that has extra fields.
     */
    private val json = Json { encodeDefaults = false; ignoreUnknownKeys = true }

    /** simplify(): drop points closer than minStep together. */
    fun simplify(points: List<InkPoint>, minStep: Float = MIN_STEP_PX): List<InkPoint> {
        // With two or fewer points nothing can be dropped, because both endpoints are always kept.
        if (points.size <= 2) return points
        val out = ArrayList<InkPoint>(points.size)
        out.add(points.first())
        val minSq = minStep * minStep
        // Each interior point is measured against the last kept point, not the previous raw one,
        // so many tiny moves still add up. For example, x = 0,1,2,3 with step 1.6 drops 1, keeps 2
        // (4 ≥ 2.56) and then appends the end 3.
        for (i in 1 until points.size - 1) {
            val p = points[i]
            val last = out.last()
            val dx = p.x - last.x
            val dy = p.y - last.y
            if (dx * dx + dy * dy >= minSq) out.add(p)
        }
        val end = points.last()
        // The last point is appended unless it already equals the last kept point.
        if (out.last() != end) out.add(end)
        return out
    }

    /** smooth(): light smoothing (p0 + 2*p1 + p2)/4 of interior points, repeated `passes` times. */
    fun smooth(points: List<InkPoint>, passes: Int = 1): List<InkPoint> {
        if (points.size < 3 || passes <= 0) return points
        var cur = points
        repeat(passes) {
            // Each pass reads only the previous pass's list, so newly smoothed values do not feed
            // their neighbours; the endpoints never move. For example, y = 0,4,0 gives a middle of
            // (0+8+0)/4 = 2.
            val n = ArrayList<InkPoint>(cur.size)
            n.add(cur.first())
            for (i in 1 until cur.size - 1) {
                val p0 = cur[i - 1]; val p1 = cur[i]; val p2 = cur[i + 1]
                n.add(
                    InkPoint(
                        x = (p0.x + 2f * p1.x + p2.x) / 4f,
                        y = (p0.y + 2f * p1.y + p2.y) / 4f,
                        pressure = p1.pressure,
                    ),
                )
            }
            n.add(cur.last())
            cur = n
        }
        return cur
    }

    /** pressure가 있으면 폭*(0.5+0.5*p), 없으면 baseline width. */
    fun widthAt(base: Float, pressure: Float): Float =
        if (pressure <= 0f) base else base * (0.5f + 0.5f * pressure.coerceIn(0.15f, 1f))

    /** 점→선분 거리. */
    fun distanceToSegment(px: Float, py: Float, a: InkPoint, b: InkPoint): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        // A segment whose squared length is at most 1e-6 is treated as a single point.
        val d = if (len2 <= 1e-6f) {
            hypot((px - a.x).toDouble(), (py - a.y).toDouble())
        } else {
            // The projection parameter t is clamped to the segment. For a=(0,0), b=(10,0),
            // p=(15,3): t = 1.5 becomes 1, and the distance is hypot(5,3) ≈ 5.83.
            val t = (((px - a.x) * dx + (py - a.y) * dy) / len2).coerceIn(0f, 1f)
            hypot((px - (a.x + dx * t)).toDouble(), (py - (a.y + dy * t)).toDouble())
        }
        return d.toFloat()
    }

    fun hitStroke(stroke: InkStroke, x: Float, y: Float, radius: Float): Boolean {
        // The hit threshold is the eraser radius plus half the stored stroke width.
        val thr = radius + stroke.width / 2f
        val pts = stroke.points
        if (pts.isEmpty()) return false
        if (pts.size == 1) return hypot(
            (x - pts[0].x).toDouble(), (y - pts[0].y).toDouble(),
        ).toFloat() <= thr
        // A bounding box padded by the threshold rejects distant strokes before any per-segment
        // distance is computed.
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (p in pts) {
            if (p.x < minX) minX = p.x
            if (p.x > maxX) maxX = p.x
            if (p.y < minY) minY = p.y
            if (p.y > maxY) maxY = p.y
        }
        if (x < minX - thr || x > maxX + thr || y < minY - thr || y > maxY + thr) return false
        for (i in 0 until pts.size - 1) {
            if (distanceToSegment(x, y, pts[i], pts[i + 1]) <= thr) return true
        }
        return false
    }

    fun hitIndices(strokes: List<InkStroke>, x: Float, y: Float, radius: Float = ERASER_RADIUS_PX): List<Int> {
        val idx = ArrayList<Int>()
        for (i in strokes.indices) {
            val s = strokes[i]
            // Strokes whose tool is ERASER are never reported as hits.
            if (s.tool != InkTool.ERASER && hitStroke(s, x, y, radius)) idx.add(i)
        }
        return idx
    }

    fun hitIndicesOnSegment(strokes: List<InkStroke>, x0: Float, y0: Float, x1: Float, y1: Float, radius: Float = ERASER_RADIUS_PX): List<Int> {
        // LinkedHashSet removes duplicate indices and keeps them in first-hit order.
        val hit = LinkedHashSet<Int>()
        val dx = x1 - x0; val dy = y1 - y0
        val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Samples are spaced about half a radius apart, with 1 to 24 steps. For example, length 70
        // with radius 14 gives 10 steps and 11 samples; longer moves hit the cap of 24, so the
        // spacing grows.
        val steps = (len / (radius / 2f)).toInt().coerceIn(1, 24)
        for (s in 0..steps) {
            val t = s.toFloat() / steps
            hit.addAll(hitIndices(strokes, x0 + dx * t, y0 + dy * t, radius))
        }
        return hit.toList()
    }

    /** 렌더 폭: highlighter는 ×4.6. */
    fun renderWidth(stroke: InkStroke, pressure: Float): Float =
        widthAt(
            if (stroke.tool == InkTool.HIGHLIGHTER) stroke.width * HIGHLIGHTER_SCALE else stroke.width,
            pressure,
        )

    // ---- pixel-precise partial erase. EraserMode.PIXEL ------

    fun insideCircle(p: InkPoint, cx: Float, cy: Float, r: Float): Boolean =
        hypot((p.x - cx).toDouble(), (p.y - cy).toDouble()).toFloat() <= r

    /** Ray a->b vs circle(cx,cy,r) → sorted t in [0,1] hits. */
    fun circleHitT(a: InkPoint, b: InkPoint, cx: Float, cy: Float, r: Float): List<Float> {
        // Solves |a + t(b−a) − c|² = r² as the quadratic A·t² + B·t + C = 0.
        val dx = b.x - a.x; val dy = b.y - a.y
        val fx = a.x - cx; val fy = a.y - cy
        val A = dx * dx + dy * dy
        // A zero-length segment gives no crossings.
        if (A <= 1e-6f) return emptyList()
        val B = 2f * (dx * fx + dy * fy)
        val C = fx * fx + fy * fy - r * r
        var disc = B * B - 4f * A * C
        if (disc < 0f) return emptyList()
        disc = sqrt(disc.toDouble()).toFloat()
        // Roots outside [0,1] are dropped, so a segment that starts inside the circle yields only
        // its exit. For a=(0,0), b=(10,0), c=(5,0), r=2: A=100, B=−100, C=21, √disc=40, giving t =
        // 0.3 and 0.7.
        val ts = listOf((-B - disc) / (2f * A), (-B + disc) / (2f * A))
            .filter { it in 0f..1f }
        return ts.sorted()
    }

    /**
     * Pressure is interpolated along with position, so cut points keep a plausible width.
     */
    private fun lerpPoint(a: InkPoint, b: InkPoint, t: Float): InkPoint =
        InkPoint(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.pressure + (b.pressure - a.pressure) * t)

    private fun touchesCircle(pts: List<InkPoint>, cx: Float, cy: Float, r: Float): Boolean {
        if (pts.isEmpty()) return false
        // A single point is checked as a zero-length segment, which gives the distance to that
        // point.
        if (pts.size == 1) return distanceToSegment(cx, cy, pts[0], pts[0]) <= r
        for (i in 0 until pts.size - 1) if (distanceToSegment(cx, cy, pts[i], pts[i + 1]) <= r) return true
        return false
    }

    /** Clip one stroke against circle(cx,cy,effR) -> surviving sub-strokes
     *  (inheriting tool/color/width). */
    fun clipStroke(stroke: InkStroke, cx: Float, cy: Float, r: Float): List<InkStroke> {
        val pts = stroke.points
        if (pts.isEmpty()) return listOf(stroke)
        // The erase circle grows by half the painted width (a highlighter is drawn 4.6 times wider),
        // so the painted edge is erased and not just the centre line.
        val effR = r + stroke.width * (if (stroke.tool == InkTool.HIGHLIGHTER) HIGHLIGHTER_SCALE else 1f) / 2f
        // A stroke the circle does not reach comes back unchanged as a one-element list.
        if (!touchesCircle(pts, cx, cy, effR)) return listOf(stroke)

        val out = ArrayList<InkStroke>()
        var buf = ArrayList<InkPoint>()
        // flush emits the buffer as a copy of the stroke only when it holds at least two points;
        // shorter fragments are dropped. It then starts a new buffer.
        fun flush() {
            if (buf.size >= 2) out.add(stroke.copy(points = buf.toList()))
            buf = ArrayList()
        }
        // The buffer opens with the first point only when that point lies outside the circle.
        if (!insideCircle(pts[0], cx, cy, effR)) buf.add(pts[0])
        for (i in 0 until pts.size - 1) {
            val p0 = pts[i]; val p1 = pts[i + 1]
            val i0 = insideCircle(p0, cx, cy, effR)
            val i1 = insideCircle(p1, cx, cy, effR)
            val ts = circleHitT(p0, p1, cx, cy, effR)
            // With no crossing, a segment with both ends outside is kept; otherwise the segment
            // lies inside the circle and the current piece is closed.
            if (ts.isEmpty()) {
                if (!i0 && !i1) { if (buf.isEmpty()) buf.add(p0); buf.add(p1) } else flush()
            } else if (!i0 && !i1) {
                val ta = ts.first(); val tb = ts.last()
                val ea = lerpPoint(p0, p1, ta); val eb = lerpPoint(p0, p1, tb)
                if (buf.isEmpty()) buf.add(p0)
                buf.add(ea); flush(); buf.add(eb); buf.add(p1)
            } else if (!i0 && i1) {
                if (buf.isEmpty()) buf.add(p0)
                buf.add(lerpPoint(p0, p1, ts.first())); flush()
            } else if (i0 && !i1) {
                buf.add(lerpPoint(p0, p1, ts.last())); buf.add(p1)
            } else flush()
        }
        // If every point was inside, out stays empty and the stroke is deleted entirely.
        flush()
        return out
    }

    /** Densely sample the segment centers for erasing every pixel under the
     *  eraser path. Radius-proportional step. */
    private fun sampleCenters(x0: Float, y0: Float, x1: Float, y1: Float, radius: Float): List<Pair<Float, Float>> {
        // Steps are half a radius long, at least 1 px, with 1 to 32 steps, so both endpoints are
        // always among the steps+1 centres.
        val step = (radius / 2f).coerceAtLeast(1f)
        val dx = x1 - x0; val dy = y1 - y0
        val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        val steps = (len / step).toInt().coerceIn(1, 32)
        return (0..steps).map { s ->
            val t = s.toFloat() / steps
            (x0 + dx * t) to (y0 + dy * t)
        }
    }

    /** SPLIT strokes along the eraser path instead of whole-stroke delete.
     *  Only strokes near the segment are clipped; others pass through.
     *  Returns replacement list. */
    fun erasePixels(
        strokes: List<InkStroke>,
        x0: Float, y0: Float, x1: Float, y1: Float,
        radius: Float,
    ): List<InkStroke> {
        // A coarse hit test picks the candidate strokes; all others are copied through in their
        // original order.
        val affected = hitIndicesOnSegment(strokes, x0, y0, x1, y1, radius).toHashSet()
        if (affected.isEmpty()) return strokes
        val centers = sampleCenters(x0, y0, x1, y1, radius)
        val out = ArrayList<InkStroke>()
        for (i in strokes.indices) {
            if (i !in affected) { out.add(strokes[i]); continue }
            var current: List<InkStroke> = listOf(strokes[i])
            for ((cx, cy) in centers) {
                // Each centre clips every piece left by the earlier centres, so one stroke can
                // split into several pieces that take its position in the list.
                current = current.flatMap { s -> clipStroke(s, cx, cy, radius) }
            }
            out.addAll(current)
        }
        return out
    }

    // ---- color (HSV) -----------------------------------------------------

    fun hsvToArgb(hue: Float, sat: Float, value: Float): Int {
        // The hue is wrapped into [0,360), including negative input; for example, −30 becomes 330.
        val h = ((hue % 360f) + 360f) % 360f
        val i = h / 60f
        val s = sat.coerceIn(0f, 1f)
        val c = value.coerceIn(0f, 1f)
        // Because h is below 360, the sector is 0..5; the else branch covers sector 5.
        val sector = i.toInt()
        val f = i - sector
        val p = c * (1f - s)
        val q = c * (1f - s * f)
        val t = c * (1f - s * (1f - f))
        val (r, g, b) = when (sector) {
            0 -> Triple(c, t, p)
            1 -> Triple(q, c, p)
            2 -> Triple(p, c, t)
            3 -> Triple(p, q, c)
            4 -> Triple(t, p, c)
            else -> Triple(c, p, q)
        }
        // Alpha is always 0xFF.
        return (0xFF shl 24) or (to255(r) shl 16) or (to255(g) shl 8) or to255(b)
    }

    /**
     * Rounds to the nearest channel value and clamps it to 0..255.
     */
    private fun to255(x: Float) = (x * 255f + 0.5f).toInt().coerceIn(0, 255)

    fun hueOf(argb: Int): Float {
        val r = ((argb shr 16) and 0xFF) / 255f
        val g = ((argb shr 8) and 0xFF) / 255f
        val b = (argb and 0xFF) / 255f
        val mx = maxOf(r, g, b); val mn = minOf(r, g, b); val d = mx - mn
        // Grays have no defined hue and return 0.
        if (d < 1e-6f) return 0f
        val h = when (mx) {
            // When several channels tie for the maximum, the earlier branch wins. For example,
            // green 0xFF00FF00 gives (0−0)/1 + 2 = 2, which is 120°.
            r -> ((g - b) / d) % 6f
            g -> (b - r) / d + 2f
            else -> (r - g) / d + 4f
        } * 60f
        // Wraps the negative results of the red branch; for example, −60 becomes 300.
        return (h % 360f + 360f) % 360f
    }

    fun valueOf(argb: Int): Float {
        val r = ((argb shr 16) and 0xFF) / 255f
        val g = ((argb shr 8) and 0xFF) / 255f
        val b = (argb and 0xFF) / 255f
        // The value is the largest RGB channel; alpha is ignored.
        return maxOf(r, g, b)
    }

    // ---- bounds / codec --------------------------------------------------

    /** 모든 스트로크의 폭 반지름을 포함한 bbox(px) [minX, minY, maxX, maxY]. 점이 없으면 null. */
    fun bounds(strokes: List<InkStroke>): FloatArray? {
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        var any = false
        for (s in strokes) {
            // The half width includes the highlighter scale, so the box matches the painted
            // extent.
            val hw = s.width * (if (s.tool == InkTool.HIGHLIGHTER) HIGHLIGHTER_SCALE else 1f) / 2f
            for (p in s.points) {
                if (p.x - hw < minX) minX = p.x - hw
                if (p.x + hw > maxX) maxX = p.x + hw
                if (p.y - hw < minY) minY = p.y - hw
                if (p.y + hw > maxY) maxY = p.y + hw
                any = true
            }
        }
        // Returns null when no stroke has any point, even if the list is not empty.
        return if (any) floatArrayOf(minX, minY, maxX, maxY) else null
    }

    fun encode(strokes: List<InkStroke>): String =
        json.encodeToString(strokes)

    fun decode(raw: String): List<InkStroke> =
        if (raw.isBlank()) emptyList()
        else runCatching {
            json.decodeFromString<List<InkStroke>>(raw)
        }.getOrDefault(emptyList())
}
