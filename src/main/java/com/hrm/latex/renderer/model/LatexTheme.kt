package com.hrm.latex.renderer.model

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Theme configuration for LaTeX formula colors.
 *
 * Controls the final text color and subtle background tint used when rendering
 * LaTeX content. Use one of the factory methods to create a theme:
 *
 * - [auto]: Adapts to light / dark mode.
 * - [light]: Fixed light-background palette.
 * - [dark]: Fixed dark-background palette.
 * - [material3]: Bind to Material 3 [ColorScheme].
 */
sealed interface LatexTheme {

    /** Always renders with one fixed color palette. */
    data class Fixed internal constructor(
        internal val colors: LatexThemeColors
    ) : LatexTheme

    /** Holds separate palettes for light and dark mode. */
    data class Adaptive internal constructor(
        internal val light: LatexThemeColors,
        internal val dark: LatexThemeColors
    ) : LatexTheme

    /**
     * Both theme constructors are internal, so outside this module these factories are the only
     * way to build a theme.
     */
    companion object {
        /**
         * Shared by auto() and the light() defaults, so editing this changes both. A transparent
         * background leaves whatever sits behind the formula visible.
         */
        private val DefaultLightColors = LatexThemeColors(
            color = Color.Black,
            backgroundColor = Color.Transparent
        )
        /**
         * Shared by auto() and the dark() defaults. White text assumes a dark surface behind the
         * formula, since the background stays transparent.
         */
        private val DefaultDarkColors = LatexThemeColors(
            color = Color.White,
            backgroundColor = Color.Transparent
        )

        /**
         * Switch between light and dark palettes.
         *
         * @param light Colors for light mode (default: black text, transparent background).
         * @param dark  Colors for dark mode (default: white text, transparent background).
         */
        fun auto(
            light: LatexThemeColors = DefaultLightColors,
            dark: LatexThemeColors = DefaultDarkColors
        ): LatexTheme = Adaptive(light, dark)

        /**
         * Fixed light-mode theme.
         *
         * @param color           Text color (default: [Color.Black]).
         * @param backgroundColor Background tint (default: [Color.Transparent]).
         */
        fun light(
            color: Color = DefaultLightColors.color,
            backgroundColor: Color = DefaultLightColors.backgroundColor
        ): LatexTheme = Fixed(LatexThemeColors(color, backgroundColor))

        /**
         * Fixed dark-mode theme.
         *
         * @param color           Text color (default: [Color.White]).
         * @param backgroundColor Background tint (default: [Color.Transparent]).
         */
        fun dark(
            color: Color = DefaultDarkColors.color,
            backgroundColor: Color = DefaultDarkColors.backgroundColor
        ): LatexTheme = Fixed(LatexThemeColors(color, backgroundColor))

        /**
         * Create a theme from a Material 3 [ColorScheme].
         *
         * Text color maps to [ColorScheme.onSurface]; background to
         * [ColorScheme.surface].
         */
        fun material3(colorScheme: ColorScheme): LatexTheme =
            Fixed(
                LatexThemeColors(
                    color = colorScheme.onSurface,
                    backgroundColor = colorScheme.surface
                )
            )

        /**
         * Convenience overload that reads the current Material 3 color scheme
         * from [MaterialTheme].
         */
        @Composable
        fun material3(): LatexTheme = material3(MaterialTheme.colorScheme)

        /**
         * Lets the rest of the module read the defaults while the backing values stay private.
         * Each read returns the same instance.
         */
        internal val defaultLightColors: LatexThemeColors get() = DefaultLightColors
        /**
         * Same as the light getter, returning the single dark default instance.
         */
        internal val defaultDarkColors: LatexThemeColors get() = DefaultDarkColors
    }
}
