/*
 * Unit tests of pure domain rules, with no Android or database. They cover the expression
 * calculator, answer extraction from boxed LaTeX, and parsing of mind map, flow, plot and table
 * blocks out of fenced replies. They also cover LaTeX turned into readable text and compared, the
 * review scheduler's stage steps, and splitting a solution into parts and steps. Each test feeds
 * fixed strings and compares the result against expected values.
 */
package com.brasania.rescuer.domain

import com.brasania.rescuer.domain.DiagramSpec.Block
import com.brasania.rescuer.domain.DiagramSpec.FlowNode
import com.brasania.rescuer.domain.DiagramSpec.FlowType
import com.brasania.rescuer.domain.DiagramSpec.MindNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {

    @Test
    fun calculatorEvaluatesSqrtLnAndPowerAndRejectsBrokenInput() {
        // sqrt(16) + ln(e) + 2^10 = 4 + 1 + 1024 = 1029.
        assertEquals("1029", Calc.format("sqrt(16) + ln(e) + 2^10"))
        // lg is base 10, so lg 100 = 2.
        assertEquals("2", Calc.format("lg 100"))
        // A dangling operator yields null, not a partial result.
        assertNull(Calc.format("2 +"))
        // 2^50 is printed with all 16 digits, no exponent and no decimal point.
        assertEquals("1125899906842624", Calc.format("2^50"))
    }

    @Test
    fun answerIsPulledFromTheLastBoxedAndNothingIsMadeUpWithoutOne() {
        val reply = "Step 1：由 $\\boxed{1}$ 起算。\n所以最终答案为 $\\boxed{\\frac{1}{2}}$"
        // Of the two boxed values, the last one, \frac{1}{2}, wins.
        assertEquals("\\frac{1}{2}", AnswerExtractor.extract(reply))
        // Dollar signs inside the box are stripped.
        assertEquals("x=1", AnswerExtractor.extract("\\boxed{\$x=1\$}"))
        // The conclusion and inline markers are blank in the first commit: no answer, and no throw.
        assertEquals("", AnswerExtractor.extract("代入化简后得到结果为 3。"))
    }

    @Test
    fun mindMapAndFlowParseFromTheirFencesInTheSyntaxThePromptAsksFor() {
        val reply = "先看结构：\n```mindmap\n# 中心主题\n## 分支一\n- 要点\n  - 更细的要点\n## 分支二\n- 要点\n```\n" +
            "```kotlin\nval x = 1\n```\n" +
            "```flow\n[开始] 判定未定式类型\n-> 是不是 0/0 型?\n-是> 分子分母分别求导\n-否> 改用等价无穷小替换\n" +
            "-> 代入选值求极限\n[结束] 得到结果\n```\n完"
        // The reply splits into blocks in order: text, the mind map, the kotlin fence kept as
        // text, the flow, and the closing text.
        val blocks = DiagramParser.parseBlocks(reply)
        assertEquals("先看结构：", (blocks[0] as Block.Text).text.trim())
        val map = (blocks[1] as Block.Figure).spec as DiagramSpec.MindMap
        // # marks the root, ## a branch, and - a bullet of the branch above. A nested bullet keeps
        // its two leading spaces.
        assertEquals(MindNode("中心主题", listOf(MindNode("分支一", bullets = listOf("要点", "  更细的要点")),
            MindNode("分支二", bullets = listOf("要点")))), map.root)
        // The unrelated kotlin fence stays text, and does not swallow the flow after it.
        assertTrue((blocks[2] as Block.Text).text.contains("val x = 1"))
        val flow = (blocks[3] as Block.Figure).spec as DiagramSpec.Flow
        // A [tag] line becomes a TERMINAL whose label joins the tag and the text with a space. Of
        // the -> lines, the one followed by -是> and -否> lines becomes a DECISION holding those
        // branches; the other becomes a STEP.
        assertEquals(listOf(
            FlowNode("开始 判定未定式类型", FlowType.TERMINAL),
            FlowNode("是不是 0/0 型?", FlowType.DECISION, branchYes = "分子分母分别求导", branchNo = "改用等价无穷小替换"),
            FlowNode("代入选值求极限", FlowType.STEP),
            FlowNode("结束 得到结果", FlowType.TERMINAL),
        ), flow.nodes)
        assertEquals("完", (blocks.last() as Block.Text).text.trim())
        // hasFigure is true because the reply holds at least one diagram fence.
        assertTrue(DiagramParser.hasFigure(reply))
    }

    @Test
    fun plotAndTableBodiesParseByKeyAndByCell() {
        // range lists 5 then -3, yet the plot takes -3 as the lower bound and 5 as the upper.
        // Points are split on |, and an optional third field is the label.
        val plot = DiagramParser.parsePlot("curve: y = x^2 - 2x + 1\nrange: 5, -3\npoints: 1,0,顶点 | 0,1\ncaption: 抛物线")!!
        assertEquals(DiagramSpec.Plot(listOf("y = x^2 - 2x + 1"), -3f, 5f,
            listOf(DiagramSpec.PlotPoint(1f, 0f, "顶点"), DiagramSpec.PlotPoint(0f, 1f)), "抛物线"), plot)
        // The --- separator row is dropped, and the short last row is padded with an empty cell.
        val table = DiagramParser.parseTable("| 方法 | 场景 |\n| --- | --- |\n| 洛必达 | 0/0 |\n| 等价 |")!!
        assertEquals(listOf("方法", "场景"), table.header)
        assertEquals(listOf(listOf("洛必达", "0/0"), listOf("等价", "")), table.rows)
        // A bare negated curve keeps its sign, while a "- " bullet is dropped; the minus binds looser than ^.
        assertEquals(listOf("-x^2 + 1", "x^3"), DiagramParser.parsePlot("-x^2 + 1\n- x^3")!!.curves)
        // At x = 3, -x^2 + 1 = -(9) + 1 = -8. If the minus bound to x first, the result would be
        // 10.
        assertEquals(-8f, ExprEval.compileExpr("-x^2 + 1")!!(3f))
    }

    @Test
    fun latexBecomesReadableTextAndNormalizesForComparison() {
        // \frac{x+1}{2} reads (x+1)/2, \sqrt{x} reads √x, ^{2} becomes a superscript, and the
        // dollar signs go.
        assertEquals("(x+1)/2 与 √x, α² ≤ ∞", LatexTextifier.toText("\$\\frac{x+1}{2}\$ 与 \\sqrt{x}, \\alpha^{2} \\le \\infty"))
        // An indexed root puts its index as a superscript before √.
        assertEquals("³√8 = 2", LatexTextifier.toText("\\sqrt[3]{8} = 2"))
        // \dfrac and the surrounding spaces make no difference to equivalence with 1/2.
        assertTrue(LatexNormalizer.equivalent("\\dfrac{1}{2}", " 1/2 "))
        // A decimal and a division by n are not a list number and a newline; an English word ends at its space.
        assertEquals(listOf("0.5", "1/n"), listOf("0.5", "1/n").map(LatexNormalizer::cleanLatex))
        // The English word and its trailing space are text; from \sin on is math.
        assertEquals(listOf(LatexSegmenter.Segment.Text("Find "), LatexSegmenter.Segment.Math("\\sin x")), LatexSegmenter.split("Find \\sin x"))
    }

    @Test
    fun schedulerAdvancesOnRightStepsBackTwoOnWrongAndMapsMastery() {
        val s = ReviewScheduler()
        // Pairs are (new stage, days to next review). A right answer at stage 0 moves to stage 1,
        // reviewed in 1 day.
        assertEquals(1 to 1, s.advance(0, true))
        // A wrong answer at stage 3 drops two stages to 1, with a 2-day wait.
        assertEquals(1 to 2, s.advance(3, false))
        // Stage 6 is the top: a right answer stays at 6 and waits MASTERED_RECALL_DAYS.
        assertEquals(6 to ReviewScheduler.MASTERED_RECALL_DAYS, s.advance(6, true))
        // A right answer at stage 5 is described as a revisit in 30 days.
        assertTrue(s.describeAdvance(5, true).endsWith("30 天后回访"))
        // Stage 0 maps to unmastered, 3 to learning, and 6 to mastered.
        assertEquals(listOf(MasteryState.UNMASTERED, MasteryState.LEARNING, MasteryState.MASTERED), listOf(0, 3, 6).map(s::masteryOf))
    }

    @Test
    fun solutionWithoutPartMarkersIsOnePartOfSteps() {
        // With no (n) markers the text is one part with an empty label. It is split into steps at
        // the full-width semicolon and at newlines.
        val parts = SolutionSteps.splitParts("先求导；再代入 x=0\n得 1")
        assertEquals(1, parts.size)
        assertEquals("", parts[0].label)
        assertEquals(listOf("先求导", "再代入 x=0", "得 1"), parts[0].steps.map { it.text })
        // The (1) and (2) markers become the labels 1 and 2.
        assertEquals(listOf("1", "2"), SolutionSteps.splitParts("(1) 求导\n(2) 代入").map { it.label })
    }
}
