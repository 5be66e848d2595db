package com.brasania.rescuer.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brasania.rescuer.domain.DiagramSpec
import com.brasania.rescuer.domain.LatexTextifier
import com.brasania.rescuer.ui.screens.DrainMainLooper
import com.brasania.rescuer.ui.theme.BrasaNiaTheme
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    @get:Rule(order = -10) val drain = DrainMainLooper()
    @get:Rule
    // Effects on a queued test dispatcher: the renderer's parse then resumes on the main thread, as in the app.
    val rule = createComposeRule(StandardTestDispatcher())

    /**
     * The text is on screen as text, or as the description the formula renderer gives its drawing.
     * The renderer parses off the main thread, so this polls for a while.
     */
    private fun shown(text: String): Boolean = (1..100).any {
        rule.waitForIdle()
        rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() ||
            rule.onAllNodesWithContentDescription(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() ||
            run { Thread.sleep(50); rule.mainClock.advanceTimeByFrame(); false }
    }

    @Test
    fun smartLatexTextDrawsMixedStemAndWholeFormula() {
        rule.setContent {
            BrasaNiaTheme {
                Column {
                    SmartLatexText("求函数 \$x^2+1\$ 的导数")
                    SmartLatexText("\$\\frac{1}{2}\$")
                }
            }
        }
        assertTrue(shown("求函数"))
        assertTrue(shown("的导数"))
        assertTrue(shown(LatexTextifier.toText("x^2+1")))
        assertTrue(shown("1/2"))
    }

    // DiagramParser.parseFlow gives no Flow while its blank split/branch literals stand (domain's
    // part), so the flow is built as the parser builds it: one node per line, a decision with its exits.
    @Test
    fun diagramViewShowsFlowNodeLabels() {
        val spec = DiagramSpec.Flow(listOf(
            DiagramSpec.FlowNode("开始", DiagramSpec.FlowType.TERMINAL),
            DiagramSpec.FlowNode("导数为零?", DiagramSpec.FlowType.DECISION, branchYes = "驻点", branchNo = "单调"),
            DiagramSpec.FlowNode("结束", DiagramSpec.FlowType.TERMINAL),
        ))
        rule.setContent { BrasaNiaTheme { DiagramView(spec) } }
        for (label in listOf("解题流程", "开始", "导数为零?", "驻点", "单调", "结束")) assertTrue(label, shown(label))
    }

    @Test
    fun miniCalculatorShowsValueOfExpression() {
        rule.setContent { BrasaNiaTheme { MiniCalculator(onClose = {}) } }
        for (key in listOf("2", "+", "3", "×", "4")) rule.onNodeWithText(key).performClick()
        rule.onNodeWithText("= 14").assertExists()
        rule.onNodeWithText("=").performClick()
        rule.onNodeWithText("14").assertExists()
    }
}
