package com.brasania.rescuer.ui.screens

import androidx.compose.ui.graphics.Path

import com.brasania.rescuer.domain.InkTool

/**
 * 草稿画布上某个笔画的路径 + 颜色 + 所属工具。
 */
internal class RenderedInk(val path: Path, val color: Int, val tool: InkTool)
