/*
 * Renders a LaTeX string and animates between the old and new rendering each time the string
 * changes. AnimatedContent is keyed on the string, and buildTransition turns the chosen transition
 * kind and duration into enter and exit animations that run together.
 */
package com.hrm.latex.renderer

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.hrm.latex.renderer.model.LatexConfig

@Composable
fun AnimatedLatex(
	latex: String,
	modifier: Modifier = Modifier,
	config: LatexConfig = LatexConfig(),
	animationConfig: LatexAnimationConfig = LatexAnimationConfig(),
	isDarkTheme: Boolean = isSystemInDarkTheme(),
) {
	// Remembered per animationConfig, so the lambda is rebuilt only when an unequal config
	// arrives; buildTransition itself runs on every transition.
	val spec: AnimatedContentTransitionScope<String>.() -> ContentTransform =
		remember(animationConfig) {
			{
				buildTransition(animationConfig)
			}
		}

	// Each slot renders its own targetLatex, so the outgoing content keeps showing the previous
	// formula while it animates out.
	AnimatedContent(
		targetState = latex,
		modifier = modifier,
		transitionSpec = spec,
		label = "AnimatedLatex",
	) { targetLatex ->
		Latex(
			latex = targetLatex,
			config = config,
			isDarkTheme = isDarkTheme,
		)
	}
}

/**
 * The when has no else, so every LatexTransition value needs its own branch here.
 */
private fun buildTransition(config: LatexAnimationConfig): ContentTransform =
	when (config.transition) {
		LatexTransition.CROSSFADE -> {
			fadeIn(tween(config.durationMillis)) togetherWith
				fadeOut(tween(config.durationMillis))
		}
		LatexTransition.SLIDE_UP -> {
			// The lambda receives the full height: with a height of 100, new content starts 100
			// below and old content leaves to -100.
			slideInVertically(tween(config.durationMillis)) { it } togetherWith
				slideOutVertically(tween(config.durationMillis)) { -it }
		}
		LatexTransition.SLIDE_DOWN -> {
			// This mirrors SLIDE_UP: new content comes from above and old content exits downward.
			slideInVertically(tween(config.durationMillis)) { -it } togetherWith
				slideOutVertically(tween(config.durationMillis)) { it }
		}
		// The offset is a third of the height, so a 90-high formula slides only 30 while it fades.
		LatexTransition.FADE_SLIDE -> {
			(fadeIn(tween(config.durationMillis)) + slideInVertically(tween(config.durationMillis)) { it / 3 }) togetherWith
				(fadeOut(tween(config.durationMillis)) + slideOutVertically(tween(config.durationMillis)) { -it / 3 })
		}
	}
