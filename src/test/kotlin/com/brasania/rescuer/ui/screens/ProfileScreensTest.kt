/*
 * Tests the profile tab, the statistics screen and the recharge screen. `start` starts a
 * `StubServer`, points the cloud base URL property at it, builds a `CloudApi` and registers a new
 * account so each test has a token. `stop` clears the property and stops the server. The profile
 * test records which sub-screen callback each row fires, the statistics test builds its own
 * attempts, and the recharge test redeems an unknown code.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.brasania.rescuer.data.ApiResult
import com.brasania.rescuer.data.AuthPayload
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.MePayload
import com.brasania.rescuer.data.model.Attempt
import com.brasania.rescuer.data.model.AttemptResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The profile tab and the pages only it opens: statistics and recharge. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    @get:Rule(order = -10) val drain = DrainMainLooper()
    @get:Rule val rule = createComposeRule()
    private lateinit var server: StubServer
    private lateinit var api: CloudApi
    private lateinit var token: String

    @Before fun start() {
        server = StubServer.start(0)
        // The property is set before `CloudApi` is constructed and is cleared again in `stop`.
        System.setProperty("rescuer.cloud.baseUrl", server.baseUrl())
        api = CloudApi()
        // The cast throws if registration does not return `ApiResult.Ok`, so a failed registration
        // fails the setup.
        token = runBlocking { (api.register("erin", "secret1") as ApiResult.Ok<AuthPayload>).value.token }
    }

    @After fun stop() {
        System.clearProperty("rescuer.cloud.baseUrl")
        server.stop()
    }

    @Test fun profileShowsTheAccountPointsAndOpensEachSubScreen() {
        val points = runBlocking { (api.me(token) as ApiResult.Ok<MePayload>).value.points }
        val opened = mutableListOf<String>()
        rule.setContent {
            ProfileScreen(seededRepo(), { opened += "settings" }, { opened += "library" }, { opened += "examHistory" },
                { opened += "catalog" }, { opened += "guide" }, { opened += "stats" }, { opened += "recharge" },
                pointsBalance = points, onFolders = { opened += "folders" }, onAiPapers = { opened += "aiPapers" })
        }
        // A fresh account holds exactly the signup bonus.
        rule.onNodeWithText("积分：${StubServer.SIGNUP_BONUS}").assertExists()
        rule.waitForText("题库 4 题")
        listOf("充值积分", "学习统计", "题库管理", "文件夹", "AI 模拟卷", "考试记录", "教材目录", "使用引导", "设置")
            .forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
        assertEquals(listOf("recharge", "stats", "library", "folders", "aiPapers", "examHistory", "catalog", "guide", "settings"), opened)
    }

    @Test fun statisticsShowTheRateAndOnlyPointsWithMistakes() {
        val repo = seededRepo()
        val (weak, fine) = runBlocking { repo.knowledgePointDao.getAll().take(2) }
        runBlocking {
            val qs = repo.questionDao.getAll()
            repo.questionDao.update(qs[0].copy(knowledgePointId = weak.id))
            repo.questionDao.update(qs[1].copy(knowledgePointId = fine.id))
            // Two wrong attempts and one correct attempt give a rate of 1 / 3, shown as 33%.
            repo.attemptDao.insertAll(listOf(
                Attempt(questionId = qs[0].id, result = AttemptResult.WRONG),
                Attempt(questionId = qs[0].id, result = AttemptResult.WRONG),
                Attempt(questionId = qs[1].id, result = AttemptResult.CORRECT),
            ))
        }
        var practised: Long? = null
        rule.setContent { StatisticsScreen(repo, onBack = {}, onGoPractice = { practised = it }) }
        rule.waitForText("33%")
        rule.onNodeWithText("错过 2 次").assertExists()
        // The second knowledge point has no wrong attempts, so it is not listed.
        rule.onNodeWithText(fine.name).assertDoesNotExist()
        rule.onNodeWithText("只练这个").performScrollTo().performClick()
        // "Only practise this" passes the weak knowledge point's id to the callback.
        assertEquals(weak.id, practised)
    }

    @Test fun anUnknownRedeemCodeIsRefusedAndThePointsHistoryShows() {
        var recharged = false
        rule.setContent { RechargeScreen(api, token, StubServer.SIGNUP_BONUS, onBack = {}, onRecharged = { recharged = true }) }
        rule.waitForText("注册赠送  +${StubServer.SIGNUP_BONUS}")
        // The field is found by its placeholder text, and the typed code is unknown to the server.
        rule.onNodeWithText("CK-XXXXXXXX").performScrollTo().performTextInput("ck-nope")
        rule.onNodeWithText("兑换").performScrollTo().performClick()
        rule.waitForText("兑换码无效或已被使用")
        // A refused code never calls `onRecharged`.
        assertFalse(recharged)
    }
}
