package com.brasania.rescuer.ui

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brasania.rescuer.MainActivity
import com.brasania.rescuer.data.ApiResult
import com.brasania.rescuer.data.AuthStore
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.db.AppDatabase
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
        // The stores and the database are process-wide: every test starts from a fresh install.
        runBlocking(Dispatchers.IO) { AppDatabase.get(ctx).clearAllTables(); AuthStore(ctx).logout(); SettingsStore(ctx).saveExamDraftBase(null) }
    }

    @After fun stop() {
        System.clearProperty("rescuer.cloud.baseUrl")
        server.stop()
    }

    private fun launch(settings: AppSettings = AppSettings(onboarded = true, aiPrivacyShown = true), token: String? = null) {
        runBlocking(Dispatchers.IO) {
            SettingsStore(ctx).saveSettings(settings)
            if (token != null) AuthStore(ctx).save(token, "alice")
        }
        ActivityScenario.launch(MainActivity::class.java)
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
        tap(SeedData.label("neu"))
        click("开始使用")
        dismissNotice()
        tap("返回")  // the login offered to a new user
        tabs.forEach { waitFor(it) }
        val dao = AppDatabase.get(ctx).chapterDao()
        compose.waitUntil(20_000) { runBlocking(Dispatchers.IO) { dao.getAll() }.map { it.name } == SeedData.outlineNeu.map { it.name } }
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
        tap("我的")
        waitFor("积分：${StubServer.SIGNUP_BONUS}")
    }

    @Test fun aCheckInAddsTheReward() {
        launch(token = register("carol"))
        dismissNotice()
        tap("我的")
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
        tap("助手")
        compose.onNodeWithText("输入题目").performTextInput("求 x^2 的导数")
        tap("AI 直接解")
        waitFor("登录高数拯救者")
        assertEquals(null, runBlocking { AuthStore(ctx).load() })
    }

    @Test fun eachTabOpensAndBackClosesOneLayerAtATime() {
        launch(token = register("erin"))
        dismissNotice()
        listOf("错题本" to "错题本", "作业" to "作业", "模拟卷" to "AI 试卷", "助手" to "AI 助手", "我的" to "学习统计", "刷题" to "AI 出题")
            .forEach { (tab, shown) -> tap(tab); waitFor(shown) }
        tap("我的")
        click("设置")
        click("隐私政策")
        waitFor("隐私政策", substring = true)
        pressBack()
        waitFor("每日提醒")
        pressBack()
        waitFor("学习统计")
    }

    private fun pressBack() {
        ActivityScenario.launch(MainActivity::class.java).close()
    }

    @Config(qualifiers = "w800dp-h600dp")
    @Test fun aWideWindowShowsTheSideDrawer() {
        launch()
        dismissNotice()
        waitFor("高数拯救者")
        tabs.forEach { waitFor(it) }
    }

    @Test fun turningTheReminderOnSchedulesTheDailyAlarmAndItPostsTheNotification() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        dismissNotice()
        tap("返回")
        tap("我的")
        click("设置")
        click("每天提醒我刷题")
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        compose.waitUntil(20_000) { alarms.scheduledAlarms.isNotEmpty() }
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test fun theToursFirstStepOpensAiGeneration() {
        launch(token = register("frank"))
        dismissNotice()
        tap("我的")
        click("使用引导")
        compose.onAllNodesWithText("带我试试").onFirst().performClick()
        waitFor("开始出题")
        waitFor("引导 1/3：AI 出题")
    }
}
