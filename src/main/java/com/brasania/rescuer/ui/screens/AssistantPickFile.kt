/*
 * Turns a picked file into question text for the assistant. PDFs are read as bytes on the IO
 * dispatcher and their extracted text is split into questions by a text AI. Any other file is
 * converted to images and read by a vision AI. Recognised stems go into input, and a count or
 * failure note goes into answer, while loading is held true throughout.
 */
package com.brasania.rescuer.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.importing.FileToImages
import com.brasania.rescuer.importing.PdfTextExtractor
import com.brasania.rescuer.importing.TextSegmenter
import com.brasania.rescuer.importing.VisionRecognizer
import com.brasania.rescuer.ui.AiHelpers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AssistantPickFile(private val aiClient: AiClient?, private val context: Context, private val uri: Uri, private val loading: MutableState<Boolean>, private val input: MutableState<String>, private val answer: MutableState<String>) {
    suspend operator fun invoke() {
                    loading.value = true
                    try {
                        // With no client this throws at once, and the catch below shows it as
                        // "识别失败：请先登录".
                        val ai = aiClient ?: error("请先登录")
                        // getType can return null; orEmpty sends an unknown type down the image
                        // branch.
                        val mime = context.contentResolver.getType(uri).orEmpty()
                        // PDFs go through text extraction; everything else is rendered to images for vision recognition
                        val questions = if (mime == "application/pdf") {
                            val pdfBytes = withContext(Dispatchers.IO) {
                                // A stream that cannot be opened gives an empty byte array instead
                                // of an error.
                                context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                            }
                            val pdfText = PdfTextExtractor.extract(pdfBytes)
                            // Blank extracted text skips the AI call and ends in the
                            // not-recognised message.
                            if (pdfText.isBlank()) emptyList() else TextSegmenter(AiHelpers.textAsk(ai)).segment(pdfText)
                        } else {
                            val imgs = withContext(Dispatchers.IO) { FileToImages.fromUri(context, uri) }
                            VisionRecognizer(AiHelpers.visionAsk(ai)).recognize(imgs)
                        }
                        if (questions.isNotEmpty()) {
                            // For example, three recognised questions become three lines in input,
                            // and answer reports 3.
                            input.value = questions.joinToString("\n") { it.stem }
                            answer.value = "已识别 ${questions.size} 道题，点「AI 直接解」查看解答"
                        } else {
                            answer.value = "未能识别出题目，请重试或手动输入"
                        }
                    } catch (e: Exception) {
                        answer.value = "识别失败：${e.message}"
                    }
                    // Exceptions are caught above, so loading is cleared on failure too.
                    loading.value = false
    }
}
