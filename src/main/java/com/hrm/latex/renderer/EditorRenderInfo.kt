/*
 * Holds the canvas width and height and the horizontal and vertical padding.
 */
package com.hrm.latex.renderer

data class EditorRenderInfo(
	val canvasWidth: Float,
	val canvasHeight: Float,
	val horizontalPadding: Float,
	val verticalPadding: Float,
)
