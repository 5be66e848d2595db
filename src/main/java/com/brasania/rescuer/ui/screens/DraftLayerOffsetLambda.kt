package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class DraftLayerOffsetLambda(
    private val draftState: MutableState<Rect>,
    private val value1: Float,
    private val value2: Float,
    private val value3: Float,
    private val value4: Float,
    private val selectionState: MutableState<Rect?>,
) : (Offset) -> Unit {
    /**
     * Forwards every offset to draftLayerLambda along with the state and the four values captured
     * at construction.
     */
    override fun invoke(offset: Offset): Unit = draftLayerLambda(draftState, value1, value2, value3, value4, selectionState, offset)
}
