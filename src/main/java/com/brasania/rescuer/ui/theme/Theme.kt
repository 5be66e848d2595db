/*
 * Builds the app's Material 3 theme from two inputs, a palette and a base font size. The palette
 * goes through paletteColors to brutalScheme, which fills a light ColorScheme. That scheme uses
 * white text on the primary and secondary fills, one dark text colour elsewhere, and the same dark
 * outline for both outline roles. Shapes are one fixed set of small radii. Typography comes from
 * brutalTypography, which rescales BaseTypography proportionally to the font size. BrasaNiaTheme
 * combines the three, so MaterialTheme lookups inside its content resolve to these values.
 */
package com.brasania.rescuer.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp

/**
 * BrasaNia Rx Rescuer — Neobrutalism (新潮野兽派) 样式。
 *
 * 核心要素：带色调的底色 + 深色描边、小圆角、粗字体、鲜色模块背景。
 */

/** 基准文字大小（sp），作为缩放基数。 */
const val BASE_FONT_SIZE = 16

/**
 * Radii grow from 6dp to 12dp and stop there: extraLarge reuses the large value, so even the
 * biggest containers keep 12dp corners.
 */
private val BrutalShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(10.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(12.dp),
)

/** 基准字阶（对应 [BASE_FONT_SIZE]），display 系列沿用 M3 默认。 */
private val BaseTypography = Typography(
    headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Black, lineHeight = 36.sp),
    headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Black, lineHeight = 32.sp),
    headlineSmall = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Black, lineHeight = 28.sp),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 26.sp),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 23.sp),
    titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp),
    bodySmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp),
    labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold),
    labelMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold),
)

/** 轻量 “Neo-brutalist” M3 主题。 */
@Composable
fun BrasaNiaTheme(
    palette: ThemePalette = ThemePalette.ORANGE,
    fontSize: Int = BASE_FONT_SIZE,
    content: @Composable () -> Unit,
) {
    // Only typography depends on fontSize and only colors depend on palette, so changing one
    // setting leaves the other parts of the theme as they were.
    MaterialTheme(
        colorScheme = paletteColors(palette),
        shapes = BrutalShapes,
        typography = brutalTypography(fontSize),
        content = content,
    )
}

/**
 * 基于当前 [fontSize]（以 [BASE_FONT_SIZE] 为 1.0 作比例缩放）重新派生字阶。
 *
 * 缩放比例限制在 0.75–1.6 之间；比例为 1 时直接返回基准字阶。
 */
fun brutalTypography(fontSize: Int): Typography {
    // Float division against the 16sp base gives the ratio. For example, 20 gives 1.25, 10 gives
    // 0.625 (raised to 0.75), and 32 gives 2.0 (lowered to 1.6).
    val scale = (fontSize.toFloat() / BASE_FONT_SIZE).coerceIn(0.75f, 1.6f)
    // An exact 1f comes only from fontSize 16. In that case the shared base instance is returned
    // unchanged, and the display styles keep their Material 3 defaults.
    if (scale == 1f) return BaseTypography
    // Short alias for the base scale, so each line below reads as the same style scaled by the
    // same factor.
    val b = BaseTypography
    // All fifteen listed styles, including the inherited display ones, are multiplied by one
    // factor, so their relative sizes stay the same. For example, at 1.25 bodyLarge goes from
    // 16sp/24sp to 20sp/30sp, and at the 1.6 cap headlineLarge goes from 30sp to 48sp.
    return Typography(
        displayLarge = b.displayLarge.scaled(scale),
        displayMedium = b.displayMedium.scaled(scale),
        displaySmall = b.displaySmall.scaled(scale),
        headlineLarge = b.headlineLarge.scaled(scale),
        headlineMedium = b.headlineMedium.scaled(scale),
        headlineSmall = b.headlineSmall.scaled(scale),
        titleLarge = b.titleLarge.scaled(scale),
        titleMedium = b.titleMedium.scaled(scale),
        titleSmall = b.titleSmall.scaled(scale),
        bodyLarge = b.bodyLarge.scaled(scale),
        bodyMedium = b.bodyMedium.scaled(scale),
        bodySmall = b.bodySmall.scaled(scale),
        labelLarge = b.labelLarge.scaled(scale),
        labelMedium = b.labelMedium.scaled(scale),
        labelSmall = b.labelSmall.scaled(scale),
    )
}

/**
 * Weight and the other attributes come through copy unchanged; only size and line height change.
 * Line height is left alone when it is unspecified, as it is for the three label styles, so they
 * keep relying on their defaults.
 */
private fun TextStyle.scaled(scale: Float): TextStyle = copy(
    fontSize = (fontSize.value * scale).sp,
    lineHeight = if (lineHeight.isUnspecified) lineHeight else (lineHeight.value * scale).sp,
)

/** 每种调色板的完整 ColorScheme。 */
internal fun paletteColors(p: ThemePalette): ColorScheme = when (p) {
    // 橙红青蓝
    ThemePalette.ORANGE -> brutalScheme(
        primary = Color(0xFFB85C50), secondary = Color(0xFF5B8DB8),
        tertiary = Color(0xFFE3D5B3), background = Color(0xFFF2EDDF),
        surface = Color(0xFFFFFDF8), surfaceVariant = Color(0xFFEFE8D5),
    )
    // 薄荷粉
    ThemePalette.MINT -> brutalScheme(
        primary = Color(0xFF5FA98C), secondary = Color(0xFFD98BA8),
        tertiary = Color(0xFFE8DFA8), background = Color(0xFFEFF6EE),
        surface = Color(0xFFFCFEFB), surfaceVariant = Color(0xFFDFEBE0),
    )
    // 紫罗兰黄
    ThemePalette.PURPLE -> brutalScheme(
        primary = Color(0xFF8B75C9), secondary = Color(0xFFD9B84A),
        tertiary = Color(0xFF7FBFC9), background = Color(0xFFF3EFFA),
        surface = Color(0xFFFCFAFF), surfaceVariant = Color(0xFFE6DFF2),
    )
    // 蓝橙
    ThemePalette.BLUE -> brutalScheme(
        primary = Color(0xFF5B84C4), secondary = Color(0xFFD98E4A),
        tertiary = Color(0xFFE3D5B3), background = Color(0xFFEFF3FA),
        surface = Color(0xFFFBFDFF), surfaceVariant = Color(0xFFDFE7F2),
    )
    // 奶油复古
    ThemePalette.CREAM -> brutalScheme(
        primary = Color(0xFFB08D57), secondary = Color(0xFF7FA05A),
        tertiary = Color(0xFFD9A87C), background = Color(0xFFFAF3E7),
        surface = Color(0xFFFFFBF2), surfaceVariant = Color(0xFFEFE2CD),
    )
}

/**
 * 统一构建 Neobrutalism 日间配色：
 *  - 边框默认深色 (#4A4238)
 *  - primary / secondary 模块色作为填充背景，对应 onXxx = 白色
 *  - 其余文字色统一为深色 (#3E3A33)
 *  - surfaceVariant 是带轻微色调的淡色
 */
private fun brutalScheme(
    primary: Color,
    secondary: Color,
    tertiary: Color,
    background: Color,
    surface: Color,
    surfaceVariant: Color,
    outline: Color = Color(0xFF4A4238),
): ColorScheme = lightColorScheme(
    // 模块色（填充背景用）
    primary = primary,
    onPrimary = Color.White,
    primaryContainer = primary,
    onPrimaryContainer = Color.White,

    secondary = secondary,
    onSecondary = Color.White,
    secondaryContainer = secondary,
    onSecondaryContainer = Color.White,

    tertiary = tertiary,
    onTertiary = Color(0xFF3E3A33),

    background = background,
    onBackground = Color(0xFF3E3A33),

    // surface = cardBg, surfaceVariant = 淡色变体
    surface = surface,
    onSurface = Color(0xFF3E3A33),
    surfaceVariant = surfaceVariant,
    onSurfaceVariant = Color(0xFF3E3A33),

    error = Color(0xFFC0392B),
    onError = Color.White,

    // 轮廓：深色描边
    outline = outline,
    outlineVariant = outline,
)
