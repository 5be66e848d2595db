package com.brasania.rescuer.ui.screens

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brasania.rescuer.data.db.AppDatabase
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.seed.Seeder
import kotlinx.coroutines.runBlocking

/** A seeded in-memory repository with four questions: three calculations (two limits) and one choice. */
internal fun seededRepo(): Repository = runBlocking {
    val repo = Repository(Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build())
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
