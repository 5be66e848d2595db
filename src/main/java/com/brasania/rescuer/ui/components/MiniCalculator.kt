/*
 * Renders a small calculator card in which the whole input is one string that key presses edit and
 * that is re-evaluated through Calc.format after each change. MiniCalculator owns that string as
 * Compose state, derives the preview from it, and lays out a fixed six-by-four key grid built from
 * CalcKey. Each key's click handler rewrites the string, which triggers recomposition of both the
 * expression text and the preview row. BrassCardLike only wraps the content in BrutalCard, and
 * onClose is invoked solely from the ✕ label.
 */
package com.brasania.rescuer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.domain.Calc
import com.brasania.rescuer.ui.theme.BrutalCard

/**
 * 迷你计算器。
 *
 * 设计：表达式为单一字符串，按键逐字追加，结果由 [Calc.format] 实时预览，"=" 用结果替换算式。
 * 减号按键显示为 −，追加到算式时写成 -。
 */
@Composable
fun MiniCalculator(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Empty string means nothing typed; every key handler below replaces this value rather than
    // mutating it.
    var expr by remember { mutableStateOf("") }
    // Keyed on expr, so Calc.format runs once per edit instead of on every recomposition; a blank
    // expression skips evaluation and yields null.
    val preview = remember(expr) { if (expr.isNotBlank()) Calc.format(expr) else null }

    // 行布局：功能 + 数字 + 运算符
    val rows = listOf(
        listOf("C", "⌫", "(", ")"),
        listOf("√", "π", "e", "^"),
        listOf("7", "8", "9", "÷"),
        listOf("4", "5", "6", "×"),
        listOf("1", "2", "3", "−"),
        listOf("0", ".", "=", "+"),
    )

    // The key rows are built from the rows list in order, so its six inner lists define the
    // on-screen grid top to bottom.
    BrassCardLike(modifier = modifier) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // 顶部 bar：算式 + 关闭
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (expr.isBlank()) "0" else expr,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.width(190.dp),
                )
                // The close label is a clickable Text rather than a button, so its tap area is
                // just the glyph plus 6.dp padding.
                Text(
                    text = "✕",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { onClose() }
                        .padding(6.dp),
                )
            }
            // 预览行：空算式时显示提示，求值成功显示 "= 结果"，否则提示有误
            Text(
                text = when {
                    // Blank is checked first so an empty expression shows the hint rather than the
                    // error text, even though preview is also null then.
                    expr.isBlank() -> "输入算式，结果会实时显示"
                    preview != null -> "= $preview"
                    else -> "表达式有误"
                },
                style = MaterialTheme.typography.bodySmall,
                color = if (preview == null && expr.isNotBlank())
                    MaterialTheme.colorScheme.error
                else
                    MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // 按钮网格
            for (row in rows) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (label in row) {
                        CalcKey(label = label) {
                            // "⌫" on "12" gives "1", and on an empty string stays empty. "=" swaps
                            // the expression for its preview, so with "2×3" later keys append to
                            // the preview text; when preview is null, the expression is kept
                            // unchanged. The "−" key stores ASCII "-", so the keys 5, −, 2 produce
                            // "5-2". Every other label, including √, π and e, is appended exactly
                            // as displayed.
                            expr = when (label) {
                                "C" -> ""
                                "⌫" -> if (expr.isNotEmpty()) expr.dropLast(1) else ""
                                "=" -> preview ?: expr
                                "−" -> expr + "-"
                                else -> expr + label
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CalcKey(
    label: String,
    onClick: () -> Unit,
) {
    // Matches on the display minus "−", not "-", so the stored character never affects styling;
    // parentheses, √, π, e and ^ get the plain surface colour.
    val op = label in listOf("÷", "×", "−", "+", "=")
    val bg = if (op) MaterialTheme.colorScheme.primary.copy(alpha = 0.85f)
    else MaterialTheme.colorScheme.surface
    Box(
        modifier = Modifier
            .size(width = 44.dp, height = 32.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(bg)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = if (op) Color.White else MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )
    }
}

/** 复用 [BrutalCard] 的"硬壳卡片"风格。 */
@Composable
private fun BrassCardLike(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Passes the caller's modifier straight through, so sizing and placement from MiniCalculator
    // apply to the BrutalCard.
    BrutalCard(modifier) { content() }
}
