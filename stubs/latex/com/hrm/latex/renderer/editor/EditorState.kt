// Stand-in for the part of the com.hrm.latex renderer library that is not served: the state of the
// given LatexEditor (text, cursor, parsed document, layout map) and its cursor geometry.
package com.hrm.latex.renderer.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.hrm.latex.parser.LatexParser
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.parser.model.SourceRange
import com.hrm.latex.renderer.layout.LayoutMap
import kotlin.math.roundToInt

class EditorState(initialText: String) {
    var text by mutableStateOf(initialText)
        private set
    var cursorOffset by mutableStateOf(initialText.length)
        private set
    var selection by mutableStateOf<IntRange?>(null)
    var document by mutableStateOf(LatexNode.Document(emptyList()))
        private set
    var parseSuccess by mutableStateOf(true)
        private set
    val layoutMap = LayoutMap()

    init {
        parse()
    }

    fun updateText(newText: String) {
        text = newText
        cursorOffset = cursorOffset.coerceAtMost(newText.length)
        parse()
    }

    fun moveCursorTo(offset: Int) {
        cursorOffset = offset.coerceIn(0, text.length)
    }

    /** Moves the cursor to the next \square slot after it; false when there is none. */
    fun navigateToNextSlot(): Boolean {
        val slot = text.indexOf("\\square", cursorOffset + 1)
        if (slot < 0) return false
        cursorOffset = slot
        return true
    }

    private fun parse() {
        val parser = LatexParser(text)
        document = parser.parseDocument()
        parseSuccess = parser.diagnostics.isEmpty()
    }
}

object CursorCalculator {
    class CursorInfo(val x: Float, val y: Float, val height: Float)

    /** The source offset under a tap, by its share of the hit node's width; the end when none is hit. */
    fun hitTestToOffset(
        x: Float, y: Float, layoutMap: LayoutMap, horizontalPadding: Float, verticalPadding: Float, totalLength: Int,
    ): Int {
        val entry = layoutMap.hitTest(x - horizontalPadding, y - verticalPadding) ?: return totalLength
        val range = entry.node.sourceRange ?: return totalLength
        val share = if (entry.width > 0f) ((x - horizontalPadding - entry.relX) / entry.width).coerceIn(0f, 1f) else 0f
        return range.start + (range.length * share).roundToInt()
    }

    /** The cursor line in the node whose source holds [cursorOffset], or null when none does. */
    fun calculate(cursorOffset: Int, layoutMap: LayoutMap, horizontalPadding: Float, verticalPadding: Float): CursorInfo? {
        val entry = layoutMap.entriesInRange(SourceRange(cursorOffset - 1, cursorOffset + 1))
            .firstOrNull { it.node.sourceRange?.let { r -> cursorOffset in r.start..r.end } == true } ?: return null
        val range = entry.node.sourceRange!!
        val share = if (range.length > 0) (cursorOffset - range.start).toFloat() / range.length else 0f
        return CursorInfo(entry.relX + entry.width * share + horizontalPadding, entry.relY + verticalPadding, entry.height)
    }
}
