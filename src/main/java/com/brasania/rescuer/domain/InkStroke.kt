package com.brasania.rescuer.domain

import kotlinx.serialization.Serializable

/** 一条笔画：一串采样点，附带颜色、宽度和所用工具。 */
@Serializable
data class InkStroke(
    val points: List<InkPoint>,
    val color: Int,
    val width: Float,
    val tool: InkTool = InkTool.PEN,
)
