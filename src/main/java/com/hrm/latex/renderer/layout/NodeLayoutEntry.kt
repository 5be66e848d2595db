package com.hrm.latex.renderer.layout

import com.hrm.latex.parser.model.LatexNode

/**
 * 递归布局树中的一个已定位节点，坐标相对于父容器。
 */
class NodeLayoutEntry internal constructor(
    /** 生成此子树的 [LatexNode]。 */
    val node: LatexNode,

    /** 在父容器 Canvas 坐标中的左上角相对 X（像素）。 */
    val relX: Float,

    /** 在父容器 Canvas 坐标中的左上角相对 Y（像素）。 */
    val relY: Float,

    /** 节点宽度（像素）。 */
    val width: Float,

    /** 节点总高度（像素）。 */
    val height: Float,

    /** 从节点顶部到视觉基线的距离（像素）。 */
    val baseline: Float
)
