package com.brasania.rescuer.ui

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brasania.rescuer.MainActivity
import com.brasania.rescuer.data.ApiResult
import com.brasania.rescuer.data.AuthStore
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.db.AppDatabase
import com.brasania.rescuer.data.model.Attempt
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.seed.Seeder
import com.brasania.rescuer.data.seed.SeedData
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

/** The app as started from MainActivity, with the stand-in server as its cloud. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val tabs = listOf("刷题", "错题本", "作业", "模拟卷", "助手", "我的")

    @Before fun start() {
        server = StubServer.start(0)
        System.setProperty("rescuer.cloud.baseUrl", server.baseUrl())
        freshInstall()
    }

    @After fun stop() {
        if (::scenario.isInitialized) scenario.close()
        freshInstall()
        System.clearProperty("rescuer.cloud.baseUrl")
        server.stop()
    }

    /** The stores and the database outlive a test: each test starts, and leaves, a fresh install. */
    private fun freshInstall() = runBlocking(Dispatchers.IO) {
        AppDatabase.get(ctx).clearAllTables()
        AuthStore(ctx).logout()
        SettingsStore(ctx).saveSettings(AppSettings())
        SettingsStore(ctx).saveExamDraftBase(null)
    }

    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(settings: AppSettings = AppSettings(onboarded = true, aiPrivacyShown = true), token: String? = null) {
        runBlocking(Dispatchers.IO) {
            SettingsStore(ctx).saveSettings(settings)
            if (token != null) AuthStore(ctx).save(token, "alice")
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun pressBack() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /** A tab of the bottom bar (the screens' own titles share some of these names). */
    private fun tab(title: String) {
        val navItem = hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        compose.waitUntil(20_000) { compose.onAllNodes(navItem).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(navItem).performClick()
    }

    private fun register(name: String) = runBlocking { (CloudApi().register(name, "secret1") as ApiResult.Ok).value.token }

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) { waitFor(text); compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick() }

    private fun tap(text: String) { waitFor(text); compose.onAllNodesWithText(text).onFirst().performClick() }

    /** The service notice shown on every start. */
    private fun dismissNotice() = tap("知道了")

    @Test fun firstRunOnboardsThenShowsTheSixTabsWithTheChosenTextbookSeeded() {
        launch(AppSettings())
        waitFor("欢迎使用高数拯救者")
        // The start seeds the default textbook's chapters; the choice then rebuilds them.
        val dao = AppDatabase.get(ctx).chapterDao()
        fun chapters() = runBlocking(Dispatchers.IO) { dao.getAll() }.map { it.name }
        compose.waitUntil(20_000) { chapters() == SeedData.outlineTongji.map { it.name } }
        tap(SeedData.label("neu"))
        click("开始使用")
        dismissNotice()
        tap("返回")  // the login offered to a new user
        tabs.forEach { waitFor(it) }
        waitFor("新手引导")  // onboarding ends on the guide
        compose.waitUntil(20_000) { chapters() == SeedData.outlineNeu.map { it.name } }
        assertEquals("neu", runBlocking { SettingsStore(ctx).load() }.textbook)
    }

    @Test fun theLoginDialogRegistersAnAccountAndTheProfileShowsItsPoints() {
        launch()
        dismissNotice()
        tap("还没有账号？注册一个")
        compose.onNodeWithText("用户名（2 位以上）").performTextInput("bob")
        compose.onNodeWithText("密码（6 位以上）").performTextInput("secret1")
        compose.onNodeWithText("再次输入密码").performTextInput("secret1")
        click("注册并登录")
        compose.waitUntil(20_000) { runBlocking { AuthStore(ctx).load() }?.username == "bob" }
        tab("我的")
        waitFor("积分：${StubServer.SIGNUP_BONUS}")
    }

    @Test fun aCheckInAddsTheReward() {
        launch(token = register("carol"))
        dismissNotice()
        tab("我的")
        click("每日签到")
        waitFor("积分：${StubServer.SIGNUP_BONUS + StubServer.CHECKIN_REWARD}")
        waitFor("签到成功，+${StubServer.CHECKIN_REWARD} 积分")
    }

    @Test fun anAiActionAsksForPrivacyConsentBeforeItRuns() {
        launch(AppSettings(onboarded = true), token = register("dave"))
        dismissNotice()
        click("AI 出题")
        waitFor("AI 隐私说明")
        assertTrue(compose.onAllNodesWithText("开始出题").fetchSemanticsNodes().isEmpty())
        tap("我已了解，开始使用")
        waitFor("开始出题")
        compose.waitUntil(20_000) { runBlocking { SettingsStore(ctx).load() }.aiPrivacyShown }
    }

    @Test fun anExpiredTokenLogsOutAndShowsTheLogin() {
        launch(token = "stk_expired")
        dismissNotice()
        tab("助手")
        compose.onNodeWithText("输入题目").performTextInput("求 x^2 的导数")
        tap("AI 直接解")
        waitFor("登录高数拯救者")
        assertEquals(null, runBlocking { AuthStore(ctx).load() })
    }

    @Test fun anAiCallWithoutPointsShowsTheQuotaNotice() {
        val token = register("gina")
        server.setPoints("gina", 0)
        launch(token = token)
        dismissNotice()
        tab("助手")
        compose.onNodeWithText("输入题目").performTextInput("求 x^2 的导数")
        tap("AI 直接解")
        waitFor("AI 额度用完了")
        tap("知道了")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("AI 额度用完了").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun eachTabOpensAndBackClosesOneLayerAtATime() {
        runBlocking(Dispatchers.IO) { AppDatabase.get(ctx).questionDao().insert(Question(stemLatex = "返回测试题")) }
        launch(token = register("erin"))
        dismissNotice()
        listOf("错题本" to "今日复习", "作业" to "总览", "模拟卷" to "AI 模拟卷", "助手" to "AI 助手", "我的" to "学习统计", "刷题" to "AI 出题")
            .forEach { (title, shown) -> tab(title); waitFor(shown, substring = true) }
        tab("我的")
        click("题库管理")
        click("返回测试题")
        waitFor("同类题")
        pressBack()
        waitFor("搜索题干")
        assertTrue(compose.onAllNodesWithText("同类题").fetchSemanticsNodes().isEmpty())
        pressBack()
        waitFor("学习统计")
    }

    @Test fun theWeakestPointInStatisticsOpensItsQuestionsInPractice() {
        val kp = runBlocking(Dispatchers.IO) {
            val repo = Repository(AppDatabase.get(ctx))
            Seeder.seedIfEmpty(repo)
            val kp = repo.knowledgePointDao.getAll()[3]
            val id = repo.questionDao.insert(Question(stemLatex = "薄弱点的题", knowledgePointId = kp.id, chapterId = kp.chapterId))
            repo.attemptDao.insert(Attempt(questionId = id, result = AttemptResult.WRONG))
            kp
        }
        launch(token = register("wei"))
        dismissNotice()
        tab("我的")
        click("学习统计")
        waitFor("只练这个")
        // The draft dock sits over the foot of the screen: the button is pressed by its action.
        compose.onAllNodesWithText("只练这个").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("薄弱点的题")
        waitFor(kp.name)
    }

    @Config(qualifiers = "w800dp-h600dp")
    @Test fun aWideWindowShowsTheSideDrawer() {
        launch()
        dismissNotice()
        waitFor("高数拯救者")
        tabs.forEach { waitFor(it) }
        assertTrue(compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun turningTheReminderOnSchedulesTheDailyAlarmAndItPostsTheNotification() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        dismissNotice()
        tap("返回")
        tab("我的")
        click("设置")
        waitFor("每天提醒我刷题")
        // The reminder's is the first switch of its section.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("每天提醒我刷题"))).onFirst().performScrollTo()
            .performSemanticsAction(SemanticsActions.OnClick)  // the draft's floating button may sit over it
        lateinit var mgr: AlarmManager
        scenario.onActivity { mgr = it.getSystemService(AlarmManager::class.java)!! }
        val alarms = shadowOf(mgr)
        compose.waitUntil(20_000) { alarms.scheduledAlarms.isNotEmpty() }
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test fun theToursFirstStepOpensAiGeneration() {
        launch(token = register("frank"))
        dismissNotice()
        tab("我的")
        click("使用引导")
        compose.onAllNodesWithText("带我试试").onFirst().performClick()
        waitFor("开始出题")
        waitFor("引导 1/3：AI 出题")
    }
}
