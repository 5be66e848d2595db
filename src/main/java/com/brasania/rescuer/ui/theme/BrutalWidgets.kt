/*
 * Provides Material 3 buttons, a card, text styles, a progress bar and a checkbox, restyled with a
 * shared outline border and the current theme's shapes and colours. Each widget reads colours from
 * MaterialTheme at composition time, so it follows whichever theme wraps it. Spacing and the two
 * fixed accent colours are plain constants. colorsForPalette pulls a palette's primary and
 * secondary colours so that palette swatches can be drawn.
 */
package com.brasania.rescuer.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Neobrutalism 基础控件：深色描边 + 小圆角 + 模块色填充，配色全部取自当前 [BrasaNiaTheme]。
 */

/** 描边粗细，卡片与按钮共用。 */
private val BrutalBorder = 1.5.dp

/** 页面间距阶梯。 */
object Spacing {
    val zero = 0.dp
    val xxs = 4.dp
    val md = 12.dp
    val lg = 16.dp

    /** 列表页的内容留白。 */
    val pageContent = PaddingValues(16.dp)
}

/** 固定的强调色（不随调色板变化），用于小标签。 */
val AccentPine = Color(0xFF3F7A5C)
/**
 * Fixed ARGB values, so these two colours stay the same whichever palette is active.
 */
val AccentCoral = Color(0xFFE0735A)

/** 四周 4dp 留白的容器。 */
@Composable
fun DotPad4(content: @Composable () -> Unit) {
    Box(Modifier.padding(4.dp)) { content() }
}

/** 主按钮：primary 填充 + 深色描边。 */
@Composable
fun BrutalButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Only the shape and border are set here. Container and content colours stay at the Button
    // defaults, which come from the theme's primary colours.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        border = BorderStroke(BrutalBorder, MaterialTheme.colorScheme.outline),
        content = content,
    )
}

/** 次按钮：卡片底色 + 深色描边。 */
@Composable
fun BrutalOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The container is set to surface, so this button is filled and not transparent like a default
    // outlined button.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
        border = BorderStroke(BrutalBorder, MaterialTheme.colorScheme.outline),
        content = content,
    )
}

/** 硬壳卡片：surface 底色 + 深色描边，内容留白由调用方决定。 */
@Composable
fun BrutalCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // No inner padding is added, so content touches the border unless the caller pads it.
    Card(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
        border = BorderStroke(BrutalBorder, MaterialTheme.colorScheme.outline),
        content = content,
    )
}

/** 粗体正文，字号以 sp 计。 */
@Composable
fun BrutalText(text: String, fontSize: Int = BASE_FONT_SIZE) {
    // The Int size is converted to sp, so it scales with the user's font-size setting.
    Text(text, fontSize = fontSize.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
}

/** 次要说明文字。 */
@Composable
fun BrutalSecondaryText(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
    )
}

/** 描边进度条，[progress] 取 0–1，超出部分截断。 */
@Composable
fun BrutalProgressBar(progress: Float, modifier: Modifier = Modifier) {
    val shape = MaterialTheme.shapes.extraSmall
    // The clip comes before the background, so both the track and the fill are cut to the rounded
    // shape. The border is then drawn over that shape.
    Box(
        modifier
            .height(12.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(BrutalBorder, MaterialTheme.colorScheme.outline, shape),
    ) {
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .background(MaterialTheme.colorScheme.primary),
        )
    }
}

/** 复选框：选中为 primary，未选中为深色描边。 */
@Composable
fun BrutalCheckbox(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?) {
    // Passing a null callback leaves the checkbox without a click handler, as it is in Material 3.
    Checkbox(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = CheckboxDefaults.colors(
            checkedColor = MaterialTheme.colorScheme.primary,
            uncheckedColor = MaterialTheme.colorScheme.outline,
        ),
    )
}

/** 外观设置色块用的两种模块色。 */
data class PaletteColors(val primary: Color, val accent: Color)

/**
 * 调色板的 primary 与 accent（即 secondary 模块色）。主题只有日间配色，[dark] 不改变结果。
 */
fun colorsForPalette(palette: ThemePalette, dark: Boolean): PaletteColors {
    val scheme = paletteColors(palette)
    /**
     * The palette's secondary colour is what this returns as the accent.
     */
    return PaletteColors(scheme.primary, scheme.secondary)
}
