/*
 * Models structured diagrams as a closed set of data classes, each reporting its Kind through a
 * getter, so callers can branch exhaustively on either the sealed type or the enum. Block mixes
 * literal text with figures that wrap any spec.
 */
package com.brasania.rescuer.domain

sealed interface DiagramSpec {
    val kind: Kind

    /** The structured-diagram kinds. */
    enum class Kind { MINDMAP, FLOW, PLOT, TABLE }

    /**
     * Children nest recursively, so the type puts no limit on tree depth.
     */
    data class MindNode(
        val title: String,
        val children: List<MindNode> = emptyList(),
        val bullets: List<String> = emptyList(),
    )
    data class MindMap(val root: MindNode) : DiagramSpec {
        override val kind: Kind get() = Kind.MINDMAP
    }

    enum class FlowType { TERMINAL, STEP, DECISION }
    /**
     * Branch strings default to empty, so nodes can be built without them.
     */
    data class FlowNode(
        val text: String,
        val type: FlowType,
        val branchYes: String = "",
        val branchNo: String = "",
    )
    data class Flow(val nodes: List<FlowNode>) : DiagramSpec {
        override val kind: Kind get() = Kind.FLOW
    }

    /** A labeled point marked on the graph. */
    data class PlotPoint(val x: Float, val y: Float, val label: String = "")
    /**
     * Curves are kept as strings rather than sampled values, and the x range defaults to -5
     * through 5.
     */
    data class Plot(
        val curves: List<String>,
        val xMin: Float = -5f,
        val xMax: Float = 5f,
        val points: List<PlotPoint> = emptyList(),
        val caption: String = "",
    ) : DiagramSpec {
        override val kind: Kind get() = Kind.PLOT
    }

    data class Table(
        val header: List<String>,
        val rows: List<List<String>>,
    ) : DiagramSpec {
        override val kind: Kind get() = Kind.TABLE
    }

    /** Literal text or a structured figure. */
    sealed interface Block {
        data class Text(val text: String) : Block
        data class Figure(val spec: DiagramSpec) : Block
    }
}
