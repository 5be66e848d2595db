/*
 * Composes the LaTeX library's entry points under Robolectric. LatexAutoWrap must draw a formula
 * with a non-zero width whose content description is its readable text, and inlineContent must
 * give a placeholder with positive size in sp. LatexEditor must drop a typed line break and leave
 * the cursor just after the inserted character.
 */
package com.hrm.latex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.unit.sp
import com.brasania.rescuer.ui.screens.DrainMainLooper
import com.hrm.latex.renderer.LatexAutoWrap
import com.hrm.latex.renderer.editor.EditorState
import com.hrm.latex.renderer.editor.LatexEditor
import com.hrm.latex.renderer.measure.rememberLatexMeasurer
import com.hrm.latex.renderer.model.LatexConfig
import com.hrm.latex.renderer.model.LatexTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The given Latex entry points, over the stand-in parser and measurers, with the fonts the build copies. */
@RunWith(RobolectricTestRunner::class)
class LatexStandInTest {
    @get:Rule(order = -10) val drain = DrainMainLooper()
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun formulaIsMeasuredAndDrawnAsItsReadableText() {
        // Set during composition and read after it, so it is captured in a var outside setContent.
        var inline: InlineTextContent? = null
        rule.setContent {
            val config = LatexConfig(20.sp, LatexTheme.auto())
            Column {
                LatexAutoWrap("\\frac{a+b}{2} + x^2 - \\sqrt{\\alpha} + \\binom{n}{k}", config = config)
                inline = rememberLatexMeasurer(config).inlineContent("x^2+1", config)
            }
        }
        // The expected readable form: \frac becomes (a+b)/2, x^2 becomes x², \sqrt becomes √ and
        // \binom becomes C(n, k).
        val text = "(a+b)/2+x²-√α+C(n, k)"
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }
        // A positive width shows that the formula was measured and laid out, not only given a
        // description.
        assertTrue(rule.onNodeWithContentDescription(text).fetchSemanticsNode().size.width > 0)

        val placeholder = inline!!.placeholder
        // The placeholder must be sized in sp, with a positive width and height.
        assertTrue(placeholder.width.isSp && placeholder.width.value > 0f && placeholder.height.value > 0f)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun typedLineBreaksAreDroppedAndTheCursorStaysOnTheSameCharacter() {
        val state = EditorState("ab")
        rule.setContent { LatexEditor(state, showSourceText = true) }
        val field = rule.onNode(hasSetTextAction())
        // TextRange(1) puts the cursor between "a" and "b".
        field.performTextInputSelection(TextRange(1))
        // The newline is dropped and "x" is inserted at the cursor: "ab" becomes "axb" and the
        // cursor moves to 2, just after "x".
        field.performTextInput("\nx")
        rule.waitUntil(15_000) { state.text == "axb" }
        assertEquals(2, state.cursorOffset)
    }
}
