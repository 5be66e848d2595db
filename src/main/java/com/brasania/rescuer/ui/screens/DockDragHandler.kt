package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class DockDragHandler(
    private val dock: MutableState<Rect>,
    private val left: Float,
    private val top: Float,
    private val right: Float,
    private val bottom: Float,
    private val dockBounds: MutableState<Rect?>,
) : (Offset) -> Unit {
    /**
     * Forwards every offset to moveDock along with the dock states and the four bounds captured
     * at construction.
     */
    override fun invoke(offset: Offset): Unit = moveDock(dock, left, top, right, bottom, dockBounds, offset)
}
