package com.brasania.rescuer.ui.screens

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.brasania.rescuer.data.memoryRepo
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.seed.Seeder
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf

/** A seeded in-memory repository with four questions: three calculations (two limits) and one choice. */
internal fun seededRepo(): Repository = runBlocking {
    val repo = memoryRepo()
    Seeder.seedIfEmpty(repo)
    listOf(
        Question(stemLatex = "求极限 \\lim_{x\\to0}\\frac{\\sin x}{x}"),
        Question(stemLatex = "求极限 \\lim_{x\\to\\infty}(1+1/x)^x"),
        Question(stemLatex = "求积分 \\int_0^1 x\\,dx"),
        Question(stemLatex = "导数 (x^2)' 等于", questionType = QuestionType.CHOICE),
    ).forEach { repo.questionDao.insert(it) }
    repo
}

internal fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = true) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** A PDF with a page for each of [pages], showing its lines in Helvetica, written by hand (the parser mends the missing xref). */
internal fun samplePdf(vararg pages: List<String>): ByteArray {
    val objects = mutableListOf("<</Type/Catalog/Pages 2 0 R>>",
        "<</Type/Pages/Kids[${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}]/Count ${pages.size}>>",
        "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>")
    pages.forEach { lines ->
        val text = "BT /F1 12 Tf 50 700 Td " + lines.joinToString(" 0 -20 Td ") { "($it) Tj" } + " ET"
        objects += "<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Resources<</Font<</F1 3 0 R>>>>/Contents ${objects.size + 2} 0 R>>"
        objects += "<</Length ${text.length}>> stream\n$text\nendstream"
    }
    return ("%PDF-1.4\n" + objects.withIndex().joinToString("") { (i, o) -> "${i + 1} 0 obj $o endobj\n" } + "trailer <</Root 1 0 R>>\n%%EOF\n").toByteArray()
}

/**
 * The outermost rule of each compose test: it runs what the test left on the main looper before Robolectric
 * empties it. Compose's dispatcher posts its work there once and waits for it to run; a post dropped by that
 * reset leaves it waiting for good, and compose's global state then goes unapplied in every later test.
 */
class DrainMainLooper : TestWatcher() {
    override fun finished(description: Description) = shadowOf(Looper.getMainLooper()).idle()
}
