package com.hrm.latex.renderer.layout

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density

import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.model.LayoutHints
import com.hrm.latex.renderer.model.RenderContext

/**
 * Post-processing pass for group layout.
 *
 * Any [NodeLayout] that is `null` in the input list is a deferred node whose size
 * depends on the nodes that follow it. Such a node is measured here with the
 * combined height of the already-measured siblings to its right passed in the
 * layout hints as pre-consumed height.
 */
object GroupLayoutPostProcessor {

    /**
     * Fill in deferred (null) layouts by measuring them with the injected
     * pre-consumed height, and return the final [NodeLayout] list.
     *
     * **Contract:** [layouts] must have the same size as [nodes].
     */
    fun fillDeferredIntegrals(
        nodes: List<LatexNode>,
        layouts: List<NodeLayout?>,
        context: RenderContext,
        measurer: TextMeasurer,
        density: Density,
        cache: LayoutCache? = null,
    ): List<NodeLayout> {
        val result = ArrayList<NodeLayout>(nodes.size)
        for (i in nodes.indices) {
            val node = nodes[i]
            // Indexes layouts by position in nodes. A shorter layouts list throws here.
            val existing = layouts[i]
            if (existing != null) {
                result.add(existing)
                continue
            }
            // Deferred entry: measure it with the height of the content to its right.
            val consumed = computeRightContentHeight(nodes, layouts, i)
            // With zero consumed height the hints are left untouched, rather than carrying an
            // explicit zero.
            val ctx = if (consumed > 0f) {
                context.copy(layoutHints = context.layoutHints.copy(preConsumedHeight = consumed))
            } else {
                context
            }
            val rendered = measureNode(node, ctx, measurer, density, cache)
            result.add(rendered)
        }
        return result
    }

    /**
     * Compute the content height (maximum ascent plus maximum descent) of the measured
     * nodes to the right of [integralIndex], up to the next big operator.
     * Spaces are skipped. Returns 0 when no content exists.
     */
    private fun computeRightContentHeight(
        nodes: List<LatexNode>,
        layouts: List<NodeLayout?>,
        integralIndex: Int,
    ): Float {
        var maxBaseline = 0f
        var maxBelow = 0f
        val n = nodes.size
        for (k in (integralIndex + 1) until n) {
            val sibling = nodes[k]
            // Stopping here keeps each big operator's height limited to its own operand run.
            if (sibling is LatexNode.BigOperator) break  // stop at the next big operator
            if (sibling is LatexNode.Space || sibling is LatexNode.HSpace) continue  // skip whitespace
            // Deferred siblings are still null here because this reads the input list, not the
            // results, so one deferred node's height never includes another's.
            val layout = layouts[k] ?: continue
            if (layout.baseline > maxBaseline) maxBaseline = layout.baseline
            val below = layout.height - layout.baseline
            if (below > maxBelow) maxBelow = below
        }
        // Ascent and descent may come from different siblings. For example, baseline 10 with
        // height 14, and baseline 8 with height 20, give 10 + 12 = 22.
        return maxBaseline + maxBelow
    }
}
