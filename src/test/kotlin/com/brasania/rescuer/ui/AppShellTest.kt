/*
 * Drives the whole app launched through MainActivity under Robolectric, with a StubServer as its
 * cloud: the server's baseUrl goes into the rescuer.cloud.baseUrl system property, and
 * AndroidKeyStoreStandIn is installed before any launch. Each test first seeds settings, an
 * optional login token and sometimes database rows, then launches the activity. The helpers wait
 * up to 20 seconds for a text or tab node before clicking it, pressing it by its semantics action,
 * or answering the file picker and permission request through Robolectric shadows. Assertions read
 * the Room database, SettingsStore, AuthStore, the server's point balances, scheduled alarms,
 * posted notifications and drawn pixels. start and stop wrap every test in freshInstall, so no
 * test sees another's stores.
 */
package com.brasania.rescuer.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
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
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brasania.rescuer.MainActivity
import com.brasania.rescuer.ai.AesGcmCipher
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.ai.KeyStoreKeyProvider
import com.brasania.rescuer.data.ApiResult
import com.brasania.rescuer.data.AuthStore
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.db.AppDatabase
import com.brasania.rescuer.data.model.Attempt
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionSource
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.seed.Seeder
import com.brasania.rescuer.data.seed.SeedData
import com.brasania.rescuer.importing.ImportState
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore
import com.brasania.rescuer.ui.screens.AssistantScreenTest
import com.brasania.rescuer.ui.screens.DrainMainLooper
import com.brasania.rescuer.ui.screens.samplePdf
import com.brasania.rescuer.ui.theme.ThemePalette
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.stringPreferencesKey
import com.brasania.rescuer.settings.settingsDataStore
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import org.robolectric.shadows.ShadowAlarmManager
import stubs.AndroidKeyStoreStandIn
import stubs.StubServer

/** The app as started from MainActivity, with the stand-in server as its cloud. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * Order -10 makes this rule wrap the compose rule, so its work runs outside the compose rule's
     * setup and teardown.
     */
    @get:Rule(order = -10) val drain = DrainMainLooper()
    /**
     * No content is set through this rule: ActivityScenario starts MainActivity, and the rule
     * finds the compositions that activity creates.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The bottom bar's titles. The wide-window test expects the same titles with no Tab role.
     */
    private val tabs = listOf("刷题", "错题本", "作业", "模拟卷", "助手", "我的")

    /**
     * The server must be running before its baseUrl is written to the property. The property must
     * be set before register or launch, because both reach the cloud through CloudApi.
     */
    @Before fun start() {
        server = StubServer.start(0)
        AndroidKeyStoreStandIn.install()
        System.setProperty("rescuer.cloud.baseUrl", server.baseUrl())
        freshInstall()
    }

    /**
     * The guard covers a test that fails before launch, such as register's cast throwing when its
     * argument is evaluated. The server is stopped last, after the property that points at it is
     * cleared.
     */
    @After fun stop() {
        if (::scenario.isInitialized) scenario.close()
        freshInstall()
        System.clearProperty("rescuer.cloud.baseUrl")
        server.stop()
    }

    /** The stores, the database and the import's message outlive a test: each test starts, and leaves, a fresh install. */
    private fun freshInstall() {
        ImportState.message = ""
        // Room refuses clearAllTables on the main thread, so every store write here runs on IO and
        // blocks until it is done.
        runBlocking(Dispatchers.IO) {
            AppDatabase.get(ctx).clearAllTables()
            AuthStore(ctx).logout()
            SettingsStore(ctx).saveSettings(AppSettings())
            SettingsStore(ctx).saveAiConfig(AiConfig())
            // Resets the settings, the AI configuration and the exam draft base to their defaults.
            SettingsStore(ctx).saveExamDraftBase(null)
        }
    }

    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The default settings skip onboarding and the AI privacy notice, so the app opens on its main
     * screen. Pass AppSettings() to get a first run. Everything is written before the activity
     * starts, so the app reads it at launch. A token is saved with a fixed username, whichever
     * account it belongs to.
     */
    private fun launch(settings: AppSettings = AppSettings(onboarded = true, aiPrivacyShown = true), token: String? = null) {
        runBlocking(Dispatchers.IO) {
            SettingsStore(ctx).saveSettings(settings)
            if (token != null) AuthStore(ctx).save(token, "alice")
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun pressBack() {
        // Sends back through the dispatcher, the same route as the system back key, so the
        // screens' back handlers receive it.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /** A tab of the bottom bar (the screens' own titles share some of these names). */
    private fun tab(title: String) {
        // The Role.Tab condition keeps a screen title that shares a tab's text from matching.
        val navItem = hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        compose.waitUntil(20_000) { compose.onAllNodes(navItem).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(navItem).performClick()
    }

    /**
     * Registers over HTTP against the StubServer with a fixed password. A result that is not
     * ApiResult.Ok throws ClassCastException and fails the test there.
     */
    private fun register(name: String) = runBlocking { (CloudApi().register(name, "secret1") as ApiResult.Ok).value.token }

    /**
     * Throws a timeout after 20 seconds. substring lets the caller match part of a longer label.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * click scrolls the first match into view before clicking it, for items further down a list.
     * tap clicks the first match where it already is.
     */
    private fun click(text: String) { waitFor(text); compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick() }

    private fun tap(text: String) { waitFor(text); compose.onAllNodesWithText(text).onFirst().performClick() }

    /** Pressed by its click action: the draft's floating dock, or the edge of a small screen, may hide it. */
    private fun press(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * True once an enabled add-to-bank button exists. The tests use this as the sign that an AI
     * answer has arrived.
     */
    private fun addable() = compose.onAllNodes(hasText("加入题库") and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    /** Answers the file picker that the app has just opened with [uri]. */
    private fun answerPicker(uri: Uri) {
        // Peeks at the started activity without consuming it, polling until the app has opened the
        // picker.
        compose.waitUntil(20_000) { var opened = false; scenario.onActivity { opened = shadowOf(it).peekNextStartedActivityForResult() != null }; opened }
        // Takes that request off the queue and returns RESULT_OK with the uri as the data.
        scenario.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
    }

    /** Answers the permission request of this start of the app as the user would (Android holds one open at a time). */
    private fun answerPermission(granted: Boolean) {
        var asked: PermissionsRequest? = null
        // Polls the shadow for the latest permission request made by the current activity.
        compose.waitUntil(20_000) { scenario.onActivity { asked = shadowOf(it).lastRequestedPermission }; asked != null }
        val request = asked!!
        // The permission is granted on the application before the result is delivered, so a later
        // permission check by the app agrees with the answer.
        if (granted) shadowOf(ctx as Application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result code. For example, two permissions
        // denied give an array of two PERMISSION_DENIED.
        scenario.onActivity { it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result }) }
    }

    /** The service notice shown on every start. */
    private fun dismissNotice() = tap("知道了")

    /** From a start without login: the notice, the offered login closed, then 我的 → 设置. */
    private fun openSettings() {
        dismissNotice()
        tap("返回")
        tab("我的")
        click("设置")
        // Waits for the reminder switch's label, so callers find the settings screen rendered.
        waitFor("每天提醒我刷题")
    }

    @Test fun firstRunOnboardsThenShowsTheSixTabsWithTheChosenTextbookSeeded() {
        // Plain AppSettings() has onboarding not done, so the app starts on the welcome screen.
        launch(AppSettings())
        waitFor("欢迎使用高数拯救者")
        // The start seeds the default textbook's chapters; the choice then rebuilds them.
        val dao = AppDatabase.get(ctx).chapterDao()
        fun chapters() = runBlocking(Dispatchers.IO) { dao.getAll() }.map { it.name }
        // The app first seeds the default textbook's chapters. Waiting for them here makes the
        // later check prove that choosing "neu" replaced them.
        compose.waitUntil(20_000) { chapters() == SeedData.outlineTongji.map { it.name } }
        tap(SeedData.label("neu"))
        click("开始使用")
        dismissNotice()
        tap("返回")  // the login offered to a new user
        tabs.forEach { waitFor(it) }
        waitFor("新手引导")  // onboarding ends on the guide
        compose.waitUntil(20_000) { chapters() == SeedData.outlineNeu.map { it.name } }
        // The choice is also stored, as the key "neu", in the settings.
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
        // Registration is complete once the stored login carries the new username. The profile
        // then shows the signup bonus as the balance.
        compose.waitUntil(20_000) { runBlocking { AuthStore(ctx).load() }?.username == "bob" }
        tab("我的")
        waitFor("积分：${StubServer.SIGNUP_BONUS}")
    }

    @Test fun aCheckInAddsTheReward() {
        launch(token = register("carol"))
        dismissNotice()
        tab("我的")
        click("每日签到")
        // The balance is SIGNUP_BONUS plus CHECKIN_REWARD, the two server constants added
        // together.
        waitFor("积分：${StubServer.SIGNUP_BONUS + StubServer.CHECKIN_REWARD}")
        waitFor("签到成功，+${StubServer.CHECKIN_REWARD} 积分")
    }

    @Test fun anAiActionAsksForPrivacyConsentBeforeItRuns() {
        // aiPrivacyShown stays false, so the first AI action meets the privacy dialog.
        launch(AppSettings(onboarded = true), token = register("dave"))
        dismissNotice()
        click("AI 出题")
        waitFor("AI 隐私说明")
        // Until consent is given, the generation screen's start button must not exist.
        assertTrue(compose.onAllNodesWithText("开始出题").fetchSemanticsNodes().isEmpty())
        tap("我已了解，开始使用")
        waitFor("开始出题")
        compose.waitUntil(20_000) { runBlocking { SettingsStore(ctx).load() }.aiPrivacyShown }
    }

    @Test fun anExpiredTokenLogsOutAndShowsTheLogin() {
        // With this token saved, the AI call must end at the login dialog and leave no stored
        // login.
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
        // The balance is set to zero before launch, so the first AI call meets the quota notice.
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
        // One bank question gives the bank list an entry to open.
        runBlocking(Dispatchers.IO) { AppDatabase.get(ctx).questionDao().insert(Question(stemLatex = "返回测试题")) }
        launch(token = register("erin"))
        dismissNotice()
        // Each pair is a tab title and a text its screen shows. Matching by substring tolerates
        // longer labels.
        listOf("错题本" to "今日复习", "作业" to "总览", "模拟卷" to "AI 模拟卷", "助手" to "AI 助手", "我的" to "学习统计", "刷题" to "AI 出题")
            .forEach { (title, shown) -> tab(title); waitFor(shown, substring = true) }
        tab("我的")
        click("题库管理")
        click("返回测试题")
        waitFor("同类题")
        // The first back closes only the question's detail and leaves the bank list with its
        // search field.
        pressBack()
        waitFor("搜索题干")
        assertTrue(compose.onAllNodesWithText("同类题").fetchSemanticsNodes().isEmpty())
        // The second back leaves the bank and returns to the profile.
        pressBack()
        waitFor("学习统计")
    }

    @Test fun theWeakestPointInStatisticsOpensItsQuestionsInPractice() {
        val repo = Repository(AppDatabase.get(ctx))
        // Seeds the textbook outline, then takes the fourth knowledge point, so the seed must give
        // at least four. A new question is tagged with that point and its chapter, and one WRONG
        // attempt is recorded on it.
        val (kp, id) = runBlocking(Dispatchers.IO) {
            Seeder.seedIfEmpty(repo)
            val kp = repo.knowledgePointDao.getAll()[3]
            val id = repo.questionDao.insert(Question(stemLatex = "薄弱点的题", knowledgePointId = kp.id, chapterId = kp.chapterId))
            repo.attemptDao.insert(Attempt(questionId = id, result = AttemptResult.WRONG))
            kp to id
        }
        launch(token = register("wei"))
        dismissNotice()
        tab("我的")
        // Under the test's dispatcher the statistics' states are written from Room's threads, and one written
        // while the start's jobs still wrote was seen to be missed: the balance is in and the start's job has
        // tagged the question before the statistics open.
        waitFor("积分：${StubServer.SIGNUP_BONUS}")
        compose.waitUntil(20_000) { runBlocking(Dispatchers.IO) { repo.questionDao.getById(id)!!.topics.isNotBlank() } }
        press("学习统计")
        waitFor("只练这个")
        // The draft dock sits over the foot of the screen: the button is pressed by its action.
        compose.onAllNodesWithText("只练这个").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("薄弱点的题")
        // The point's name shows that practice opened filtered to that point.
        waitFor(kp.name)
    }

    /**
     * An 800dp-wide window: the tab titles must be on screen while no node carries the Tab role.
     */
    @Config(qualifiers = "w800dp-h600dp")
    @Test fun aWideWindowShowsTheSideDrawer() {
        launch()
        dismissNotice()
        waitFor("高数拯救者")
        tabs.forEach { waitFor(it) }
        assertTrue(compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun theReminderAsksForTheNotificationPermissionAndOnceGrantedRingsDailyAtTheChosenHour() {
        launch()
        openSettings()
        // The hour slider is the node whose range ends at 23. Setting its progress to 7 must show
        // 07:00 and store remindHour = 7.
        compose.onNode(SemanticsMatcher("the hour slider") { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == 23f })
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(7f) }
        waitFor("提醒时间：07:00")
        compose.waitUntil(20_000) { runBlocking { SettingsStore(ctx).load() }.remindHour == 7 }
        // The AlarmManager is fetched through the current activity on each call, because the
        // scenario is replaced partway through the test.
        fun alarms(): ShadowAlarmManager { lateinit var mgr: AlarmManager; scenario.onActivity { mgr = it.getSystemService(AlarmManager::class.java)!! }; return shadowOf(mgr) }
        fun toggle(on: Boolean) {
            // The reminder's is the first switch of its section; the draft's floating button may sit over it.
            compose.onAllNodes(isToggleable() and hasAnySibling(hasText("每天提醒我刷题"))).onFirst().performScrollTo()
                .performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(20_000) { runBlocking { SettingsStore(ctx).load() }.remindEnabled == on }
        }
        toggle(on = true)
        // A denial must leave no alarm scheduled.
        answerPermission(granted = false)
        compose.waitForIdle()
        assertTrue(alarms().scheduledAlarms.isEmpty())
        // The next start asks again.
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        openSettings()
        // After the denial remindEnabled is still stored as true, since toggle(on = false) waits
        // for false after one click. The switch is therefore turned off and on again to make the
        // app ask.
        toggle(on = false)
        toggle(on = true)
        answerPermission(granted = true)
        val alarms = alarms()
        compose.waitUntil(20_000) { alarms.scheduledAlarms.isNotEmpty() }
        // Exactly one daily alarm, repeating every INTERVAL_DAY, whose trigger time read in the
        // local calendar is 07:00.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(7 to 0, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        // Fires the alarm's PendingIntent. Idling the main looper then runs whatever it delivers,
        // which must post exactly one notification.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test fun anOwnAiKeyIsKeptEncryptedAndTheNextStartAnswersWithIt() {
        launch()
        openSettings()
        // Chooses the custom provider and points it at the StubServer with a model name and key.
        click("自定义（OpenAI 兼容）")
        compose.onNodeWithText("接口地址").performScrollTo().performTextInput(server.baseUrl())
        compose.onNodeWithText("模型名").performScrollTo().performTextInput("stub-model")
        compose.onNodeWithText("API Key（加密保存在本机）").performScrollTo().performTextInput("sk-own-7q2")
        click("保存 AI 设置")
        waitFor("已保存")
        // orEmpty makes a missing preference fail the first assertion instead of throwing.
        val stored = runBlocking { ctx.settingsDataStore.data.first()[stringPreferencesKey("ai_config")] }.orEmpty()
        assertTrue(stored.contains("stub-model"))
        // The stored configuration holds the model name in readable form but not the key.
        // Decrypting with the key store's cipher gives the key back.
        assertFalse(stored.contains("sk-own-7q2"))
        val cipher = AesGcmCipher(KeyStoreKeyProvider.getOrCreate())
        assertEquals("sk-own-7q2", runBlocking { SettingsStore(ctx, cipher).aiConfig.first() }.apiKey)
        // Logged out, only the saved key can answer.
        scenario.close()
        // A new start with no login saved: the only way this question gets an answer is through
        // the saved configuration.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        dismissNotice()
        tap("返回")
        tab("助手")
        compose.onNodeWithText("输入题目").performTextInput("计算 6*7")
        tap("AI 直接解")
        compose.waitUntil(20_000) { addable() }
    }

    @Test fun aPickedPdfImportsAQuestionAPageAndAFileThatIsNoPdfNone() {
        // Registers the provider that answers the pdf type for the "test.pdf" authority.
        Robolectric.setupContentProvider(AssistantScreenTest.PdfProvider::class.java, "test.pdf")
        val pdf = Uri.parse("content://test.pdf/two-pages.pdf")
        val notPdf = Uri.parse("content://test.pdf/not-a.pdf")
        shadowOf(ctx.contentResolver).apply {
            // A supplier builds a fresh stream on every open, so the app may open the uri more
            // than once. One sample has two pages with one question each, giving 2 imported rows.
            // The other holds plain words and must yield no question.
            registerInputStreamSupplier(pdf) { samplePdf(listOf("1. Compute 3+4"), listOf("2. Compute 5*6")).inputStream() }
            registerInputStreamSupplier(notPdf) { "just some words".byteInputStream() }
        }
        launch(token = register("ivan"))
        dismissNotice()
        press("导入题目")
        press("其他文件")
        answerPicker(pdf)
        waitFor("已导入 2 道题")
        // Both imported rows carry the IMPORT source.
        assertEquals(2, runBlocking(Dispatchers.IO) { AppDatabase.get(ctx).questionDao().getBySource(QuestionSource.IMPORT.name) }.size)
        tap("跳过")
        press("导入题目")
        press("其他文件")
        answerPicker(notPdf)
        waitFor("未能切出题目")
    }

    @Test fun backDuringAPracticeExamReturnsToThePracticeTab() {
        // One bank question so the practice exam has something to start with.
        runBlocking(Dispatchers.IO) { AppDatabase.get(ctx).questionDao().insert(Question(stemLatex = "考试题")) }
        launch()
        dismissNotice()
        tap("返回")
        press("模拟考试")
        tap("开始")
        waitFor("交卷")
        pressBack()
        waitFor("AI 出题")
        assertTrue(compose.onAllNodesWithText("交卷").fetchSemanticsNodes().isEmpty())
        // Back closed the exam and stayed in the app: the activity is not finishing.
        scenario.onActivity { assertFalse(it.isFinishing) }
    }

    @Test fun theAssistantAsksForConsentBeforeItSendsAndAnAnswerBelongsToItsQuestion() {
        // onboarded without aiPrivacyShown, so sending must wait for consent.
        launch(AppSettings(onboarded = true), token = register("hana"))
        dismissNotice()
        tab("助手")
        compose.onNodeWithText("输入题目").performTextInput("计算 3*(4+5)")
        tap("AI 直接解")
        waitFor("AI 隐私说明")
        compose.waitForIdle()
        // While the consent dialog is open, nothing is processing, no answer can be added, and the
        // balance is still exactly SIGNUP_BONUS, so no call was charged.
        assertTrue(compose.onAllNodesWithText("AI 正在处理…").fetchSemanticsNodes().isEmpty() && !addable())
        assertEquals(StubServer.SIGNUP_BONUS, server.points("hana"))
        tap("我已了解，开始使用")
        compose.waitUntil(20_000) { runBlocking { SettingsStore(ctx).load() }.aiPrivacyShown }
        fun solveAndAdd(): Question {
            tap("AI 直接解")
            compose.waitUntil(20_000) { addable() }
            tap("加入题库")
            waitFor("已加入题库", substring = true)
            // The row with the highest id is the one just added.
            return runBlocking(Dispatchers.IO) { AppDatabase.get(ctx).questionDao().getAll() }.maxBy { it.id }
        }
        // 3*(4+5) = 3*9 = 27.
        assertEquals("27", solveAndAdd().answerLatex)
        compose.onNode(hasSetTextAction()).performTextReplacement("计算 2+2")
        // Replacing the question disables adding: the shown answer belongs to the old question.
        assertFalse(addable())
        // The second row pairs the new stem with its own answer: 2+2 gives 4.
        assertEquals("计算 2+2" to "4", solveAndAdd().let { it.stemLatex to it.answerLatex })
    }

    /**
     * A tall window keeps the whole follow-up thread inside the screen, so the counted texts are
     * all composed.
     */
    @Config(qualifiers = "w400dp-h1600dp")  // the whole thread on screen
    @Test fun theFollowUpPanelNamesItsDiagramsAndARestoredThreadLabelsThePlot() {
        // A question with a two-step solution, opened from the bank to reach its follow-up panel.
        runBlocking(Dispatchers.IO) { AppDatabase.get(ctx).questionDao().insert(Question(stemLatex = "画图测试题", solutionLatex = "Step 1: 求导\nStep 2: 代入")) }
        launch(token = register("jack"))
        dismissNotice()
        tab("我的")
        click("题库管理")
        click("画图测试题")
        click("全部")
        click("追问")
        listOf("思维导图", "解题流程图", "函数图像", "对比表格").forEach { waitFor(it) }
        fun plots() = compose.onAllNodesWithText("函数图像").fetchSemanticsNodes().size
        // The button, the asking bubble and the drawn plot's frame.
        press("函数图像")
        compose.waitUntil(20_000) { plots() == 3 }
        // Back closes the panel, and all three plot texts go with it.
        pressBack()
        compose.waitUntil(20_000) { plots() == 0 }
        click("追问")
        // Reopening restores the thread, and the drawn plot is labelled again.
        compose.waitUntil(20_000) { plots() == 3 }
    }

    /**
     * NATIVE graphics mode makes view.draw paint real pixels, so the contrast can be measured.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun theToursFirstStepOpensAiGenerationUnderABarWhoseWordsStandOutInEveryPalette() {
        launch(token = register("kate"))
        dismissNotice()
        tab("我的")
        click("使用引导")
        compose.onAllNodesWithText("带我试试").onFirst().performClick()
        waitFor("开始出题")
        waitFor("引导 1/3：AI 出题")
        ThemePalette.entries.forEach { palette ->
            runBlocking(Dispatchers.IO) { SettingsStore(ctx).update { it.copy(theme = palette.key) } }
            compose.waitForIdle()
            lateinit var screen: Bitmap
            scenario.onActivity { a ->
                val view = a.window.decorView
                screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            }
            listOf("跳过", "下一步").forEach { word ->
                val box = compose.onNodeWithText(word).fetchSemanticsNode().boundsInWindow
                // The pixel just inside the word's top-left corner is taken as the bar's surface.
                // The brightest contrast against it anywhere in the box stands for the text.
                val surface = screen.getPixel(box.left.toInt() + 1, box.top.toInt() + 1)
                val strongest = (box.left.toInt() until box.right.toInt()).maxOf { x ->
                    (box.top.toInt() until box.bottom.toInt()).maxOf { y -> contrast(screen.getPixel(x, y), surface) }
                }
                assertTrue("$word in ${palette.key}: contrast $strongest", strongest >= 2.5)
            }
        }
    }

    /**
     * Contrast ratio from relative luminance, as in the WCAG formula. White on black gives (1 +
     * 0.05) / (0 + 0.05) = 21, and two equal colours give 1. The tour's words need at least 2.5.
     */
    private fun contrast(a: Int, b: Int): Double {
        val (la, lb) = android.graphics.Color.luminance(a).toDouble() to android.graphics.Color.luminance(b).toDouble()
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

}
