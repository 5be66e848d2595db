package com.brasania.rescuer.ui

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.brasania.rescuer.ai.AesGcmCipher
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.data.AuthState
import com.brasania.rescuer.data.AuthStore
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.model.ExamRecord
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionSource
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore
import com.brasania.rescuer.ui.screens.DraftController
import com.brasania.rescuer.ui.screens.DraftRegistry
import com.brasania.rescuer.ui.screens.OnboardingScreen
import com.brasania.rescuer.ui.screens.PracticeNavState
import com.brasania.rescuer.ui.screens.ReviewSummary
import com.brasania.rescuer.ui.screens.draftPageKeyForQuestion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun AppScreenContent(
    authStore: AuthStore,
    repo: Repository,
    context: Context,
    settingsState: androidx.compose.runtime.State<AppSettings>,
    settingsStore: SettingsStore,
    aiClient: AiClient?,
    authState: androidx.compose.runtime.State<AuthState>,
    cloudApi: CloudApi,
    cipher: AesGcmCipher,
    aiConfigState: androidx.compose.runtime.State<AiConfig>,
) {
    val scope = rememberCoroutineScope()
    val showLoginDialog   = remember { mutableStateOf(false) }
    var pendingAction     by remember { mutableStateOf<String?>(null) }
    var showPrivacyDialog by remember { mutableStateOf(false) }
    var showNoticeDialog  by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The login prompt opens automatically only when no stored auth exists.
        if (authStore.load() == null) showLoginDialog.value = true
    }
    // The service notice is shown on every fresh composition of this screen.
    LaunchedEffect(Unit) { showNoticeDialog = true }
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { repoRefresh(repo) } }
    // This re-runs when the enabled flag, hour or minute changes. Scheduling again with the same
    // PendingIntent replaces the previous alarm.
    LaunchedEffect(settingsState.value.remindEnabled, settingsState.value.remindHour, settingsState.value.remindMinute) {
        val s = settingsState.value
        // On Android 13+ without notification permission, the alarm is neither scheduled nor
        // cancelled, so any earlier alarm stays as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return@LaunchedEffect
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (s.remindEnabled) {
            mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, DailyReminderReceiver.nextTriggerMillis(s.remindHour, s.remindMinute),
                AlarmManager.INTERVAL_DAY, DailyReminderReceiver.pending(context))
        } else {
            mgr.cancel(DailyReminderReceiver.pending(context))
        }
    }
    LaunchedEffect(settingsState.value) {
        // This mirrors the latest settings into SettingsSnapshot.current on every change.
        SettingsSnapshot.current = settingsState.value
    }
    // Sub-page shown over the current tab ("guide" etc.)
    val subScreen          = remember { mutableStateOf<String?>(null) }
    val showAiGenerate     = remember { mutableStateOf(false) }
    val autoFollowUp       = remember { mutableStateOf(false) }
    val guideTip           = remember { mutableStateOf("") }
    val showFullGuideHint  = remember { mutableStateOf(false) }
    // Everything below is composed only once onboarding is done. Until then the function returns
    // here, so the state remembered below starts fresh after onboarding completes.
    if (!settingsState.value.onboarded) {
        OnboardingScreen { key, level, chosenTextbook ->
            scope.launch {
                settingsStore.update { s -> s.copy(grade = key, examLevel = level, textbook = chosenTextbook, onboarded = true) }
            }
        }
        return
    }
    // Continues the action that was waiting for login / privacy consent
    val runGenerate = {
        if (pendingAction == "generate") showAiGenerate.value = true
        pendingAction = null
    }
    // With no AI client, login comes first. Without privacy consent, the consent dialog comes
    // next. Otherwise the action runs at once. Only "generate" opens anything; any other action is
    // simply cleared.
    val requireAi = { action: String ->
        if (aiClient == null) { pendingAction = action; showLoginDialog.value = true }
        else if (!settingsState.value.aiPrivacyShown) { pendingAction = action; showPrivacyDialog = true }
        else run { pendingAction = action; runGenerate() }
    }
    val checkinStreak = remember { mutableStateOf<Int?>(null) }
    val checkedInToday = remember { mutableStateOf(false) }
    // This value is shown until the first quota fetch returns.
    val quotaLeft = remember { mutableIntStateOf(5) }
    val checkinCounter = remember { mutableIntStateOf(0) }
    // The quota is refetched on every token change and after every successful check-in, which
    // bumps checkinCounter.
    LaunchedEffect(authState.value.token, checkinCounter.intValue) {
        if (!authState.value.loggedIn) return@LaunchedEffect
        val res = cloudApi.aiQuota(); quotaLeft.intValue = res.left
        checkedInToday.value = cloudApi.aiCheckinStatus() != null
    }
    val checkinMessage = remember { mutableStateOf("") }
    val performCheckin: () -> Unit = {
        if (!authState.value.loggedIn) requireAi("") else scope.launch {
            val msg = cloudApi.aiCheckin()
            // A null message means the check-in failed. Only a success bumps the counter, which
            // triggers the quota refresh.
            checkinMessage.value = msg ?: "签到失败，请稍后再试。"
            if (msg != null) checkinCounter.intValue++
        }
    }
    if (showLoginDialog.value) {
        // Dismissing login drops the waiting action, so it will not run after a later login.
        Dialog(onDismissRequest = { showLoginDialog.value = false; pendingAction = null },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            AppScreenLoginContent(
                cloudApi = cloudApi,
                authStore = authStore,
                onClose = { showLoginDialog.value = false; pendingAction = null },
                onLoggedIn = {
                    showLoginDialog.value = false
                    if (pendingAction != null) {
                        // Login alone does not continue the action. Consent is still required
                        // before runGenerate.
                        if (!settingsState.value.aiPrivacyShown) showPrivacyDialog = true else runGenerate()
                    }
                },
            )
        }
    }
    if (showPrivacyDialog) {
        // The empty dismiss handler means this dialog can only be closed through the confirm
        // button.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                Button(onClick = { scope.launch { settingsStore.update { s -> s.copy(aiPrivacyShown = true) } }; showPrivacyDialog = false; runGenerate() }) { Text("我明白了，继续") }
            },
            title = { Text("AI 隐私说明") },
            text = { Text("使用 AI 功能时，你发送的题目内容会临时传到后端大模型（MiniMax），用于生成回复或出题。\n\n学迹（Rescuer）不会长期保存你的对话或题目内容。") }
        )
    }
    if (showNoticeDialog) {
        AlertDialog(onDismissRequest = { showNoticeDialog = false },
            confirmButton = { Button(onClick = { showNoticeDialog = false }) { Text("知道了") } },
            title = { Text("服务通知") }, text = { Text("服务升级已完成，我们加强了验证码防刷安全，并优化了链接跳转稳定性——一切都变得更稳了！签到、花币、沟通服务器都走华为高速通道。若点击链接无反应，先尝试关闭VPN或者更换网络。") })
    }
    val selected = remember { mutableIntStateOf(0) }
    val practiceResetKey = remember { mutableIntStateOf(0) }
    val mistakeResetKey = remember { mutableIntStateOf(0) }
    val homeworkResetKey = remember { mutableIntStateOf(0) }
    val assistantResetKey = remember { mutableIntStateOf(0) }
    val mockResetKey = remember { mutableIntStateOf(0) }
    val currentQuestion = remember { mutableStateOf<Question?>(null) }
    val openExam = remember { mutableStateOf<ExamRecord?>(null) }
    val editingQuestion = remember { mutableStateOf<Question?>(null) }
    val paperQuestions = remember { mutableStateOf<List<Question>?>(null) }
    val openHomework = remember { mutableStateOf<Homework?>(null) }
    val showStats = remember { mutableStateOf(false) }
    val batchQuestions = remember { mutableStateOf<List<Question>?>(null) }
    val reviewList = remember { mutableStateOf<List<Question>?>(null) }
    val reviewIdx = remember { mutableIntStateOf(0) }
    val generatedQuestions = remember { mutableStateOf<List<Question>?>(null) }
    val navScope = rememberCoroutineScope()
    val nav = remember {
        // Every change of draft base is persisted as lastDraftBase.
        PracticeNavState { base -> navScope.launch { settingsStore.update { it.copy(lastDraftBase = base) } } }
    }
    // Navigation starts from the draft base saved in the previous run.
    LaunchedEffect(Unit) { nav.init(initialDraftBase = settingsStore.load().lastDraftBase) }
    val inReviewSession = remember { mutableStateOf(false) }
    val reviewPlanned = remember { mutableIntStateOf(0) }
    val reviewCorrect = remember { mutableIntStateOf(0) }
    val reviewWrong = remember { mutableIntStateOf(0) }
    val reviewMasteredAtStart = remember { mutableIntStateOf(0) }
    val reviewSummary = remember { mutableStateOf<ReviewSummary?>(null) }
    // Pen and highlight changes made in the draft are written back to settings. The effect below
    // pushes settings changes into the draft, which closes the loop.
    val draft = remember {
        DraftController(repo, scope) { pen, highlight ->
            scope.launch { settingsStore.update { s -> s.copy(penColorArgb = pen.colorArgb, penWidthDp = pen.widthDp, highlightColorArgb = highlight.colorArgb, highlightWidthDp = highlight.widthDp) } }
        }
    }
    LaunchedEffect(settingsState.value.penColorArgb, settingsState.value.penWidthDp, settingsState.value.highlightColorArgb, settingsState.value.highlightWidthDp) {
        draft.applySettings(settingsState.value)
    }
    val inListFlow = paperQuestions.value != null || batchQuestions.value != null || generatedQuestions.value != null
    // A negative index is treated as 0, and an index past the end gives null, which falls back to
    // the normal page key.
    val reviewCurrent = reviewList.value?.getOrNull(reviewIdx.intValue.coerceAtLeast(0))
    // The review question takes precedence over the list and single-question navigation when
    // choosing the draft page.
    val currentPageKey = if (reviewCurrent != null) draftPageKeyForQuestion(reviewCurrent.id)
                         else nav.resolveDraftBase(inListFlow, currentQuestion.value?.id)
    // The draft page is reopened whenever the resolved key changes.
    LaunchedEffect(currentPageKey) { draft.open(currentPageKey) }
    // Save open drafts when the whole app goes to the background
    DisposableEffect(Unit) {
        val owner = ProcessLifecycleOwner.get()
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_STOP) DraftRegistry.flushAll()
        }
        owner.lifecycle.addObserver(obs)
        // The observer is removed when this leaves composition, so the process lifecycle does not
        // keep duplicates.
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
    LaunchedEffect(paperQuestions.value) {
        nav.refresh(paperQuestions.value)
    }
    val tourStep = remember { mutableStateOf<Int?>(null) }
    // Back closes the innermost open layer first
    BackHandler(enabled = currentQuestion.value != null || openExam.value != null || paperQuestions.value != null ||
        editingQuestion.value != null || subScreen.value != null || batchQuestions.value != null ||
        reviewList.value != null || openHomework.value != null || showStats.value) {
        // Each press closes one layer. The check order differs from the enabled condition:
        // editingQuestion is checked after paperQuestions, and subScreen is checked last.
        when {
            currentQuestion.value != null -> currentQuestion.value = null
            openExam.value != null -> openExam.value = null
            paperQuestions.value != null -> paperQuestions.value = null
            editingQuestion.value != null -> editingQuestion.value = null
            batchQuestions.value != null -> batchQuestions.value = null
            reviewList.value != null -> reviewList.value = null
            openHomework.value != null -> openHomework.value = null
            showStats.value -> showStats.value = false
            subScreen.value != null -> subScreen.value = null
        }
    }

    fun endReviewSession() {
        inReviewSession.value = false
        reviewPlanned.intValue = 0
        reviewCorrect.intValue = 0
        reviewWrong.intValue = 0
        reviewMasteredAtStart.intValue = 0
    }

    // Switches tab and clears every overlay; tapping the current tab again resets that tab to its start page
    fun resetTabToHome(index: Int) {
        // Tapping the already selected tab bumps its reset key so that tab returns to its start
        // page. Index 5 has no reset key.
        if (selected.intValue == index) {
            when (index) {
                0 -> { nav.resetToChapters(); practiceResetKey.intValue++ }
                1 -> mistakeResetKey.intValue++
                2 -> homeworkResetKey.intValue++
                3 -> mockResetKey.intValue++
                4 -> assistantResetKey.intValue++
            }
        }
        selected.intValue = index
        subScreen.value = null
        currentQuestion.value = null
        // Counters are cleared here, but an existing reviewSummary is left as it is.
        endReviewSession()
        openExam.value = null
        editingQuestion.value = null
        paperQuestions.value = null
        openHomework.value = null
        showStats.value = false
        batchQuestions.value = null
        reviewList.value = null
        reviewIdx.intValue = 0
    }

    // Guided tour: step 1 starts on the home tab, later steps open a question (a sample one is inserted if the bank is empty)
    fun runTourStep(step: Int) {
        if (step == 1) {
            showAiGenerate.value = true
            guideTip.value = ""
            resetTabToHome(0)
            tourStep.value = 1
        } else {
            scope.launch {
                // When the bank is empty, a sample question is inserted, then read back by its new
                // id.
                val question = repo.questionDao.getAll().firstOrNull() ?: run {
                    val id = repo.questionDao.insert(
                        Question(
                            0L, "求极限：\\lim_{x \\to 0}\\dfrac{\\sin x}{x}", null, null, "1",
                            "这是第一重要极限，直接得 1。想练手的话，可以在草稿纸上把推导写一遍。",
                            null, null, null, null, null, "示例题", QuestionType.CALC, 0, QuestionSource.MANUAL,
                        )
                    )
                    guideTip.value = "库里还没有题，我放了一道【示例题】给你练手 —— 随时可以去题库里删掉。"
                    repo.questionDao.getById(id)
                }
                // If the read-back fails, the tour stops and returns to the guide page with a
                // hint.
                if (question == null) {
                    guideTip.value = "插入示例题失败，请先到「导入资料」弄一道题进来。"
                    tourStep.value = null
                    subScreen.value = "guide"
                } else {
                    guideTip.value = ""
                    // Step 3 asks the opened question to start a follow-up automatically.
                    if (step == 3) autoFollowUp.value = true
                    selected.intValue = 0
                    subScreen.value = null
                    currentQuestion.value = question
                    // This toggles only when the draft is closed, so step 2 always ends with the
                    // draft open.
                    if (step == 2 && !draft.isOpen()) draft.toggleOpen()
                    tourStep.value = step
                }
            }
        }
    }

    // Starts a review run over the list (or just the given question), opening at that question
    fun startReviewFrom(list: List<Question>, question: Question?) {
        // An empty list falls back to a one-item review of the given question. With neither a list
        // nor a question, nothing starts.
        val items = list.ifEmpty { listOfNotNull(question) }
        if (items.isEmpty()) return
        // A question that is not in the list starts at index 0. For example, with a list of three
        // and an unknown question, the review opens the first item.
        val startIndex = if (question != null) items.indexOfFirst { it.id == question.id }.coerceAtLeast(0) else 0
        nav.listQuestions = items
        nav.openIndex = startIndex
        reviewPlanned.intValue = items.size
        reviewCorrect.intValue = 0
        reviewWrong.intValue = 0
        inReviewSession.value = true
        scope.launch {
            // This is the baseline for the "newly mastered" count in the summary. It is filled in
            // asynchronously.
            reviewMasteredAtStart.intValue = repo.questionDao.getMistakes().count { it.mastered }
        }
        currentQuestion.value = items.getOrNull(startIndex) ?: question
    }

    fun finishReview() {
        scope.launch {
            // A mistake with no nextReviewAt counts as due now.
            val dueLeft = repo.questionDao.getMistakes().count {
                !it.mastered && (it.nextReviewAt ?: 0L) <= System.currentTimeMillis()
            }
            val masteredNow = repo.questionDao.getMistakes().count { it.mastered }
            reviewSummary.value = ReviewSummary(
                reviewPlanned.intValue,
                reviewCorrect.intValue,
                reviewWrong.intValue,
                dueLeft,
                (masteredNow - reviewMasteredAtStart.intValue).coerceAtLeast(0),
            )
            // The session ends only after the summary is set, inside the same coroutine.
            inReviewSession.value = false
            currentQuestion.value = null
        }
    }

    // The tab order must match the indexes used in resetTabToHome: 0 practice, 1 mistakes, 2
    // homework, 3 mock exam, 4 assistant.
    val tabs = listOf(Tab("刷题","✏️"), Tab("错题本","📕"), Tab("作业","📝"), Tab("模拟卷","📄"), Tab("助手","🤖"), Tab("我的","👤"))
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        AppScreenTabs(
            draft = draft, scope = scope, repo = repo, settingsState = settingsState,
            nav = nav, aiClient = aiClient, cloudApi = cloudApi, cipher = cipher,
            authStore = authStore, settingsStore = settingsStore, requireAi = requireAi,
            performCheckin = performCheckin, currentQuestion = currentQuestion, reviewSummary = reviewSummary,
            inReviewSession = inReviewSession, mistakeResetKey = mistakeResetKey,
            reviewPlanned = reviewPlanned, reviewCorrect = reviewCorrect, reviewWrong = reviewWrong,
            reviewMasteredAtStart = reviewMasteredAtStart, autoFollowUp = autoFollowUp,
            editingQuestion = editingQuestion, paperQuestions = paperQuestions, batchQuestions = batchQuestions,
            reviewList = reviewList, reviewIdx = reviewIdx, openExam = openExam,
            generatedQuestions = generatedQuestions, subScreen = subScreen, selected = selected,
            practiceResetKey = practiceResetKey, authState = authState, checkinStreak = checkinStreak,
            checkinCounter = checkinCounter, showLoginDialog = showLoginDialog, showAiGenerate = showAiGenerate,
            guideTip = guideTip, homeworkResetKey = homeworkResetKey, mockResetKey = mockResetKey,
            assistantResetKey = assistantResetKey, openHomework = openHomework, showStats = showStats,
            tourStep = tourStep, showFullGuideHint = showFullGuideHint, checkedInToday = checkedInToday,
            quotaLeft = quotaLeft, checkinMessage = checkinMessage, aiConfigState = aiConfigState, tabs = tabs,
            resetTabToHome = { resetTabToHome(it) },
            runTourStep = { runTourStep(it) },
            startReviewFrom = { list, question -> startReviewFrom(list, question) },
            finishReview = { finishReview() },
        )
    }
}
