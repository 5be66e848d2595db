package com.brasania.rescuer.importing

import com.brasania.rescuer.ai.ParsedQuestion
import com.brasania.rescuer.data.model.QuestionSource
import com.brasania.rescuer.data.repo.Repository

/**
 * Coordinates the import modes (images, Word, PDF, plain text, CSV) so the
 * caller gets a uniform [ImportResult] (count + ids + target collection) and
 * optional progress. All dependencies are injected; the expensive bits (AI,
 * PDF/Word extraction and rendering) live behind lambdas.
 */
class ImportCoordinator(
    private val repo: Repository,
    private val textAsk: suspend (String) -> String,
    private val visionAsk: suspend (List<ByteArray>) -> String,
    private val pdfText: (ByteArray) -> String = { PdfTextExtractor.extract(it) },
    private val pdfImages: (ByteArray) -> List<ByteArray> = { PdfImageRenderer.render(it) },
    private val onProgress: (Float) -> Unit = {},
) {
    private val importService = ImportService(repo)

    suspend fun importImages(images: List<ByteArray>): ImportResult {
        // All images go to one recognition call, so progress jumps to 0.3 and then to 1.
        onProgress(0.3f)
        val collection = "图片导入"
        val parsed = if (images.isEmpty()) emptyList()
        else VisionRecognizer(visionAsk).recognize(images)
        onProgress(1.0f)
        return ok(importService.importIds(parsed, QuestionSource.IMPORT, collection), collection)
    }

    suspend fun importDocx(bytes: ByteArray): ImportResult {
        val text = DocxTextExtractor.extract(bytes)
        val collection = "Word 导入"
        if (text.isBlank()) return ImportResult(0, emptyList(), collection)
        // Progress is the segmenter's done count over its total, e.g. 3 of 12 gives 0.25.
        val parsed = TextSegmenter(textAsk, onProgress = { d, t -> onProgress(d.toFloat() / t) }).segment(text)
        return ok(importService.importIds(parsed, QuestionSource.IMPORT, collection), collection)
    }

    /** Textbook / PDF. Recognizes each rendered page image through the vision
     *  recognizer when there are any; otherwise uses the text layer. Returns
     *  [ImportResult.FAILED] when the text layer is blank. */
    suspend fun importPdfBytes(bytes: ByteArray): ImportResult {
        val collection = "PDF 导入"
        val images = pdfImages(bytes)
        // Rendered page images take priority; the text layer is read only when rendering yields no
        // pages.
        if (images.isEmpty()) {
            // Text-layer path.
            val text = pdfText(bytes)
            // Unlike blank Word or plain-text input, which give a zero-count result naming the
            // collection, a blank PDF text layer gives FAILED.
            if (text.isBlank()) return ImportResult.FAILED
            val parsed = TextSegmenter(textAsk, onProgress = { d, t -> onProgress(d.toFloat() / t) }).segment(text)
            return ok(importService.importIds(parsed, QuestionSource.IMPORT, collection), collection)
        }
        // Page-image path: recognize the rendered pages.
        val parsed = ArrayList<ParsedQuestion>()
        // One recognition call per page, so progress can advance per page. With 4 pages it reports
        // 0.125, 0.375, 0.625 and 0.875 as each call starts, then 1 after the last.
        val pages = images.chunked(1)   // one page per recognition call
        pages.forEachIndexed { i, batch ->
            onProgress((i + 0.5f) / pages.size)
            parsed.addAll(VisionRecognizer(visionAsk).recognize(batch))
        }
        onProgress(1f)
        return ok(importService.importIds(parsed, QuestionSource.IMPORT, collection), collection)
    }

    suspend fun importText(text: String): ImportResult {
        val collection = "文本导入"
        if (text.isBlank()) return ImportResult(0, emptyList(), collection)
        val parsed = TextSegmenter(textAsk, onProgress = { d, t -> onProgress(d.toFloat() / t) }).segment(text)
        return ok(importService.importIds(parsed, QuestionSource.IMPORT, collection), collection)
    }

    suspend fun importCsv(csv: String): ImportResult {
        val collection = "CSV 导入"
        // CSV gets no blank check and reports no progress.
        val parsed = CsvParser.parse(csv)
        return ok(importService.importIds(parsed, QuestionSource.IMPORT, collection), collection)
    }

    // The count always equals the number of returned ids.
    private fun ok(ids: List<Long>, collection: String) = ImportResult(ids.size, ids, collection)
}
