/*
 * Handles taps on a layer color swatch. When onPick is given, the tap only passes argb to it.
 * Otherwise the handler sets the controller's color itself and stores argb in pendingSync, and the
 * tap position is ignored.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DraftLayerColorPickerTapHandler(
    private val onPick: ((Int) -> Unit)?,
    private val argb: Int,
    private val controller: DraftController,
    private val pendingSync: MutableState<Int?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke(): Unit = detectTapGestures(onTap = { offset ->
        if (onPick != null) onPick(argb)
        else {
            controller.setColor(argb)
            pendingSync.value = argb
        }
    })
}
