/*
 * Loads PDF bytes with PdfBox and returns the full text from PDFTextStripper, closing the document
 * afterwards. Any exception returns an empty string.
 */
package com.brasania.rescuer.importing

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper

/** PDF 文本提取。 */
object PdfTextExtractor {
    /** 提取 PDF 全文；解析失败返回空串。 */
    fun extract(bytes: ByteArray): String {
        return try {
            PDDocument.load(bytes).use { doc -> PDFTextStripper().getText(doc) }
        } catch (e: Exception) {
            ""
        }
    }
}
