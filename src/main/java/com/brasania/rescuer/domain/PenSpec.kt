package com.brasania.rescuer.domain

/** 草稿笔的颜色（ARGB）与粗细（dp）。 */
data class PenSpec(val colorArgb: Int, val widthDp: Float)
