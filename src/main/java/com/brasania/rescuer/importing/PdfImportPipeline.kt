/*
 * Renders the renderer's pages in fixed-size batches and skips pages that return null. Each
 * non-empty batch goes to the recognizer, and the results are concatenated in page order.
 */
package com.brasania.rescuer.importing

import com.brasania.rescuer.ai.ParsedQuestion

/**
 * PDF 导入管线：按批渲染页 → 识别 → 合并结果。
 *
 * 默认每批 4 页；渲染失败的页跳过，整批为空时不调用识别。
 */
class PdfImportPipeline(
    private val renderer: PdfPageRenderer,
    private val recognize: suspend (List<ByteArray>) -> List<ParsedQuestion>,
) {
    suspend fun run(batchSize: Int = 4): List<ParsedQuestion> {
        val all = mutableListOf<ParsedQuestion>()
        val n = renderer.pageCount
        var i = 0
        while (i < n) {
            // With 10 pages and batchSize 4, the batches cover indices 0-3, 4-7, then 8-9.
            val chunk = (i until minOf(i + batchSize, n)).mapNotNull { renderer.renderPage(it) }
            if (chunk.isNotEmpty()) all += recognize(chunk)
            i += batchSize
        }
        return all
    }
}
