package com.brasania.rescuer.domain.service

/**
 * KaTeX 资源包：样式、脚本与 auto-render 扩展的内容。
 */
data class KaTeXBundle(
    val css: String,
    val js: String,
    val autoRender: String
)
