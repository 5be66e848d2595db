package com.brasania.rescuer.importing

/**
 * PDF 页渲染抽象：[pageCount] 页总数，[renderPage] 把第 i 页渲染成图片字节（失败返回 null）。
 */
interface PdfPageRenderer {
    val pageCount: Int
    /**
     * Index runs from 0 until pageCount; null means the page is skipped.
     */
    fun renderPage(index: Int): ByteArray?
}
