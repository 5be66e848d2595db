/*
 * Selects the transition style and its length in milliseconds, defaulting to a 300 ms crossfade.
 */
package com.hrm.latex.renderer

data class LatexAnimationConfig(
	val transition: LatexTransition = LatexTransition.CROSSFADE,
	val durationMillis: Int = 300,
)
