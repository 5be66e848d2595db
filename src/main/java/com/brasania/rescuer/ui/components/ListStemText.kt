/*
 * Shows a list item's stem as plain text: the LaTeX is cleaned, converted to text, and drawn in
 * bodyLarge with soft wrapping off, so anything past the width is cut off with an ellipsis.
 */
package com.brasania.rescuer.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.brasania.rescuer.domain.LatexNormalizer
import com.brasania.rescuer.domain.LatexTextifier

/**
 * 列表题干纯文本渲染：
 * - 使用 LatexTextifier 转为纯文本；
 * - 不自动换行，超出部分显示省略号。
 */
@Composable
fun ListStemText(stem: String, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE) {
    val text = LatexTextifier.toText(LatexNormalizer.cleanLatex(stem))
    Text(
        text = text,
        modifier = modifier,
        maxLines = maxLines,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodyLarge
    )
}
