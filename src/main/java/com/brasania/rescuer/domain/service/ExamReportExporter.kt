/*
 * Builds one complete HTML report string for a finished mock exam: a head with KaTeX assets and
 * styles, a summary bar, then one card per question. Question text passes through
 * QuestionExporter.math, and QuestionExporter.renderScript is appended after the last card. Scores
 * come from the caller: scoreOf gives each question's score, and the totals are printed as given.
 */
package com.brasania.rescuer.domain.service

import com.brasania.rescuer.data.model.Question
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 模拟卷报告导出：总分头部 + 每题题干/答案/解析/本题得分，KaTeX 排版。
 * 排版辅助复用 [QuestionExporter]。零 Android 依赖。
 */
object ExamReportExporter {

    fun buildHtml(
        questions: List<Question>,
        scoreOf: (Question) -> Int,
        totalScore: Int,
        fullScore: Int,
        durationMinutes: Int,
        katex: KaTeXBundle
    ): String {
        // Taken at the moment the report is built, formatted with the device default locale.
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
        val sb = StringBuilder()
        sb.append(
            "<!DOCTYPE html><html lang=\"zh\"><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
        )
        // Inlines the bundle's KaTeX assets ahead of the page styles.
        sb.append(QuestionExporter.katexInline(katex))
        sb.append(
            "<style>" +
            "body{font-family:-apple-system,'PingFang SC',sans-serif;max-width:800px;margin:20px auto;" +
            "padding:0 16px;line-height:1.9;color:#1a1a1a}" +
            ".summary{background:#f7f3e8;border:1px solid #e0d8c4;border-radius:8px;padding:12px 16px;" +
            "margin:12px 0;font-weight:600}" +
            ".q{border:1px solid #e0e0e0;border-radius:8px;padding:12px 16px;margin:12px 0}" +
            ".ans{color:#c0392b;margin-top:6px}.sol{color:#555;margin-top:6px}" +
            ".score{color:#b85c50;margin-top:6px;font-weight:600}" +
            "h1{font-size:1.4em;border-bottom:2px solid #eee;padding-bottom:8px}" +
            "</style></head><body>"
        )
        sb.append("<h1>高数拯救者 · 模拟卷报告</h1>")
        // Totals are printed exactly as passed in; only the question count is derived here.
        sb.append(
            "<div class=\"summary\">总分：$totalScore / $fullScore &nbsp;·&nbsp; 题数：${questions.size}" +
            " &nbsp;·&nbsp; 限时：$durationMinutes 分钟 &nbsp;·&nbsp; $ts</div>"
        )
        // Display numbers are 1-based: index 0 shows as "1.".
        questions.forEachIndexed { i, q ->
            sb.append("<div class=\"q\"><b>${i + 1}.</b> ").append(QuestionExporter.math(q.stemLatex))
            // A blank answer or solution leaves out its whole block, label included.
            if (q.answerLatex.isNotBlank()) {
                sb.append("<div class=\"ans\">答案：")
                sb.append(QuestionExporter.math(q.answerLatex))
                sb.append("</div>")
            }
            if (q.solutionLatex.isNotBlank()) {
                sb.append("<div class=\"sol\">解析：")
                sb.append(QuestionExporter.math(q.solutionLatex))
                sb.append("</div>")
            }
            // Each question's maximum is fixed at 10, independent of fullScore.
            sb.append("<div class=\"score\">本题得分：${scoreOf(q)} / 10</div>")
            sb.append("</div>")
        }
        // Placed after every question card, just before the body closes.
        sb.append(QuestionExporter.renderScript())
        sb.append("</body></html>")
        return sb.toString()
    }
}
