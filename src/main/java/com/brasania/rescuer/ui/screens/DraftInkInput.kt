/*
 * Turns raw pointer events on the draft canvas into ink strokes, eraser sweeps and two-finger
 * pan/zoom, all driven through DraftController. A single endless loop reads each event in the
 * Initial pass, consumes what it claims and leaves the rest to content below. State between events
 * lives in local variables: the pointer that owns the live stroke, whether it erases, a stylus
 * press buffered until it passes touch slop, the eraser's last canvas point, and the previous
 * two-finger centroid and spread. Positions reach the controller only after toCanvas converts
 * them.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import com.brasania.rescuer.domain.EraserMode
import com.brasania.rescuer.domain.InkPoint
import com.brasania.rescuer.domain.InkTool

/**
 * Never returns by itself; it runs until the pointer-input coroutine is cancelled. dockBounds is
 * read on each new press, and a null result means there is no dock to avoid.
 */
internal suspend fun AwaitPointerEventScope.draftInkInputLoop(
    controller: DraftController,
    dockBounds: () -> Rect?,
    eraserRadiusPx: Float,
) {
    // Pointer whose moves feed the live stroke or eraser sweep; null when none is live.
    var strokePointer: PointerId? = null
    var erasing = false
    // A stylus press that may still turn out to be a tap; it becomes a stroke once it moves past touch slop.
    var pendingPointer: PointerId? = null
    // Screen position of the pending press; slop is measured from here, not in canvas space.
    var anchor = Offset.Zero
    // Canvas points buffered while a press is pending, replayed into the stroke if it is promoted.
    val points = ArrayList<InkPoint>()
    // Last canvas position of the eraser.
    var lastX = 0f
    var lastY = 0f

    // Two-finger pan/zoom state.
    var twoFingerState = 0 // 0 = watching, 1 = manipulating (pan / zoom)
    var prevCentroid = Offset.Zero
    var prevDistance = 0f

    // Erasing ends by clearing the eraser cursor; drawing ends by committing the stroke. Either
    // way the pointer is released.
    fun endStroke() {
        if (erasing) controller.eraserAt = null else controller.commitStroke()
        strokePointer = null
        erasing = false
    }

    while (true) {
        // The Initial pass lets this loop consume events before the content underneath sees them.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val changes = event.changes
        // Only pressed pointers count, so a finger lifting in this event already drops out of the
        // gesture.
        val activePointers = changes.filter { it.pressed }
        val pointerCount = activePointers.size

        when {
            // ============================================================
            // 2+ fingers on the canvas — pan (centroid drift) or zoom
            // (distance change). Consume so the underlying scroll / drag
            // can't fire as well.
            // ============================================================
            pointerCount >= 2 -> {
                changes.forEach { it.consume() }
                // A second finger finishes any live stroke or sweep instead of drawing with it.
                if (strokePointer != null) endStroke()
                points.clear()
                // Mean of all pressed positions, e.g. fingers at (0,0) and (100,0) give (50,0).
                val centroid = activePointers.fold(Offset.Zero) { acc, change -> acc + change.position } /
                        pointerCount.toFloat()
                // Spread uses only the first two pressed pointers, even with three or more down.
                val newDistance = (activePointers[0].position - activePointers[1].position).getDistance()
                // The first two-finger event only records a baseline, so stale previous values
                // cause no jump.
                if (twoFingerState == 0) {
                    twoFingerState = 1
                } else {
                    // Spreads of 1px or less are skipped to avoid a near-zero divisor; e.g. 100 to
                    // 120 zooms by 1.2 around the centroid.
                    if (prevDistance > 1f && newDistance > 1f) {
                        controller.zoomBy(newDistance / prevDistance, centroid)
                    }
                    // Pan is applied even when zoom is skipped, so drift is never lost.
                    controller.panBy(centroid - prevCentroid)
                }
                prevCentroid = centroid
                prevDistance = newDistance
                pendingPointer = null
            }

            // ============================================================
            // 1 finger pending — wait for slop before deciding ink vs nav.
            // ============================================================
            pendingPointer != null -> {
                val change = changes.firstOrNull { it.id == pendingPointer }
                // The pending press lifted or vanished before slop, so it is treated as a tap: the
                // buffer is dropped and nothing is drawn or consumed.
                if (change == null || !change.pressed) {
                    points.clear()
                    pendingPointer = null
                    twoFingerState = 0
                } else if ((change.position - anchor).getDistance() > viewConfiguration.touchSlop) {
                    changes.forEach { it.consume() }
                    // The stroke starts with every buffered point, so ink begins where the pen
                    // touched down rather than where slop was crossed.
                    controller.beginStroke()
                    for (p in points) controller.addPoint(p)
                    points.clear()
                    // Promote the pending pointer to strokePointer for subsequent drag processing.
                    strokePointer = pendingPointer
                    erasing = false
                    val cb = controller.toCanvas(change.position)
                    controller.addPoint(InkPoint(cb.x, cb.y, change.pressure))
                    lastX = cb.x
                    lastY = cb.y
                    pendingPointer = null
                    twoFingerState = 0
                } else {
                    val c = controller.toCanvas(change.position)
                    points.add(InkPoint(c.x, c.y, change.pressure))
                    twoFingerState = 0
                }
            }

            else -> {
                // ============================================================
                // 1 finger active stroke — append to the live in-progress stroke.
                // ============================================================
                val activePointer = strokePointer
                // Found by id, so other pointers in the event are ignored while a stroke is live.
                val change = activePointer?.let { id -> changes.firstOrNull { it.id == id } }
                if (change != null && change.pressed) {
                    changes.forEach { it.consume() }
                    val c = controller.toCanvas(change.position)
                    if (erasing) {
                        // Erases along the segment from the previous point to this one, so fast
                        // moves leave no gaps.
                        eraseOn(controller, eraserRadiusPx, lastX, lastY, c.x, c.y)
                        lastX = c.x
                        lastY = c.y
                    } else {
                        controller.addPoint(InkPoint(c.x, c.y, change.pressure))
                    }
                } else {
                    // The stroke pointer lifted or is missing, so it is finished before the same
                    // event is checked for a new press.
                    if (activePointer != null) endStroke()

                    // ============================================================
                    // No active pointer — look for a fresh finger or stylus press.
                    // ============================================================
                    if (pointerCount == 1) {
                        val press = activePointers[0]
                        // Only a down event starts ink; a finger still held after its stroke ended
                        // does not restart drawing.
                        if (!press.previousPressed) {
                            val isStylus = press.type == PointerType.Stylus
                            if (isStylus) controller.sawStylus = true

                            // Presses on the dock are left alone so its controls keep working.
                            val onDock = dockBounds()?.contains(press.position) == true
                            // With finger passthrough on, finger presses are left to the content below.
                            val drawAllowed = isStylus || !controller.fingerPassthrough
                            val stylusTapAllowed = isStylus && controller.stylusTapPassthrough

                            if (!onDock && drawAllowed) {
                                // Only a drawing stylus with tap passthrough waits on slop; the
                                // eraser and finger presses start at once.
                                if (stylusTapAllowed && controller.tool != InkTool.ERASER) {
                                    pendingPointer = press.id
                                    anchor = press.position
                                    points.clear()
                                    val c = controller.toCanvas(press.position)
                                    points.add(InkPoint(c.x, c.y, press.pressure))
                                    // Do NOT consume — let the press reach the underlying scroll.
                                } else {
                                    press.consume()
                                    strokePointer = press.id
                                    erasing = controller.tool == InkTool.ERASER
                                    val c = controller.toCanvas(press.position)
                                    if (erasing) {
                                        lastX = c.x
                                        lastY = c.y
                                        // A zero-length segment erases under the initial press
                                        // before any move.
                                        eraseOn(controller, eraserRadiusPx, lastX, lastY, lastX, lastY)
                                    } else {
                                        controller.beginStroke()
                                        controller.addPoint(InkPoint(c.x, c.y, press.pressure))
                                    }
                                }
                            }
                        }
                    }
                }
                // Any event with fewer than two pressed pointers resets the gesture, so the next
                // two-finger event starts from a fresh baseline.
                twoFingerState = 0
            }
        }
    }
}

/**
 * Chooses pixel erasing or eraseSegment by eraserMode, read on every segment, so a mode change
 * mid-sweep applies at once.
 */
private fun eraseOn(
    controller: DraftController,
    radius: Float,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
) {
    if (controller.eraserMode == EraserMode.PIXEL) {
        controller.erasePixelsSegment(x1, y1, x2, y2, radius)
    } else {
        controller.eraseSegment(x1, y1, x2, y2, radius)
    }
}
