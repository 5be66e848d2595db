/*
 * Turns PDF bytes into JPEG byte arrays, one per page and in page order, from at most the first 60
 * pages, rendered at 150 DPI and quality 85. Any exception during loading or rendering returns an
 * empty list.
 */
package com.brasania.rescuer.importing

import android.graphics.Bitmap
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.ByteArrayOutputStream

/** 渲染 PDF 各页为 JPEG byte（最多 [MAX_PAGES] 页）；解析失败返回空列表。 */
object PdfImageRenderer {
    private const val MAX_PAGES = 60
    private const val DPI = 150f

    fun render(bytes: ByteArray): List<ByteArray> {
        return try {
            PDDocument.load(bytes).use { doc ->
                val renderer = PDFRenderer(doc)
                val n = minOf(doc.numberOfPages, MAX_PAGES)
                (0 until n).map { i ->
                    val bmp = renderer.renderImageWithDPI(i, DPI)
                    val out = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    val jpeg = out.toByteArray()
                    // Recycled only after compress has written the pixels into the stream.
                    bmp.recycle()
                    jpeg
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
