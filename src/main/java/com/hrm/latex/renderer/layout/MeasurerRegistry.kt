/*
 * Maps each LaTeX node class to the one measurer that handles it. The measurer instances are
 * created once. When the object initializes, a lookup table is built from each measurer's
 * handledNodeTypes. Two measurers that claim the same class stop initialization with an error.
 * find then looks up the node's exact runtime class in that table.
 */
package com.hrm.latex.renderer.layout

import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.layout.measurer.AccentMeasurer
import com.hrm.latex.renderer.layout.measurer.BigOperatorMeasurer
import com.hrm.latex.renderer.layout.measurer.BinomialMeasurer
import com.hrm.latex.renderer.layout.measurer.BoxedPhantomMeasurer
import com.hrm.latex.renderer.layout.measurer.DelimiterMeasurer
import com.hrm.latex.renderer.layout.measurer.ExtensibleArrowMeasurer
import com.hrm.latex.renderer.layout.measurer.FractionMeasurer
import com.hrm.latex.renderer.layout.measurer.MatrixMeasurer
import com.hrm.latex.renderer.layout.measurer.NegationMeasurer
import com.hrm.latex.renderer.layout.measurer.NodeMeasurer
import com.hrm.latex.renderer.layout.measurer.RefMeasurer
import com.hrm.latex.renderer.layout.measurer.RootMeasurer
import com.hrm.latex.renderer.layout.measurer.ScriptMeasurer
import com.hrm.latex.renderer.layout.measurer.SideSetTensorMeasurer
import com.hrm.latex.renderer.layout.measurer.StackMeasurer
import com.hrm.latex.renderer.layout.measurer.SubstackMeasurer
import com.hrm.latex.renderer.layout.measurer.TagMeasurer
import com.hrm.latex.renderer.layout.measurer.TextContentMeasurer
import kotlin.reflect.KClass

/**
 * [NodeMeasurer] 注册表 — 通过 [handledNodeTypes] 自动构建查找表。
 */
internal object MeasurerRegistry {

    /**
     * Each instance here is shared by every lookup. List order matters only for the duplicate
     * error message, where the earlier claimant is named first and the later one second.
     */
    private val measurers: List<NodeMeasurer> = listOf(
        TextContentMeasurer(),
        FractionMeasurer(),
        RootMeasurer(),
        ScriptMeasurer(),
        BigOperatorMeasurer(),
        BinomialMeasurer(),
        MatrixMeasurer(),
        AccentMeasurer(),
        DelimiterMeasurer(),
        ExtensibleArrowMeasurer(),
        StackMeasurer(),
        BoxedPhantomMeasurer(),
        NegationMeasurer(),
        TagMeasurer(),
        SubstackMeasurer(),
        RefMeasurer(),
        SideSetTensorMeasurer(),
    )

    /**
     * Keys are exact classes, and find uses node::class. A node whose concrete class is not listed
     * gets null, even if a listed class is its supertype.
     */
    private val lookupTable: Map<KClass<out LatexNode>, NodeMeasurer> = buildMap {
        for (measurer in measurers) {
            for (klass in measurer.handledNodeTypes) {
                // The message lambda runs only when klass is already present, so the `!!` lookup
                // in it cannot miss. A failed require throws IllegalArgumentException during
                // object initialization.
                require(klass !in this) {
                    "Duplicate handler for ${klass.simpleName}: " +
                        "both ${this[klass]!!::class.simpleName} and ${measurer::class.simpleName}"
                }
                // This is reached only for the first claimant of each class, so a later measurer
                // never silently replaces an earlier one.
                put(klass, measurer)
            }
        }
    }

    /**
     * 查找负责测量该节点类型的 [NodeMeasurer]。
     * @return 匹配的 measurer，或 null
     */
    fun find(node: LatexNode): NodeMeasurer? = lookupTable[node::class]
}
