/*
 * Builds the app's root Compose screen and the helpers that change its state. AppScreenContent
 * remembers the navigation, overlay, points and review-session state holders. It runs startup and
 * settings-driven effects, shows the login, privacy, quota and notice dialogs, and passes every
 * holder to AppScreenBody. Until onboarding is finished, only the onboarding screen is composed.
 * The top-level functions below write into those same holders: resetTabToHome switches tabs and
 * clears overlays, runTourStep drives the guided tour, and the review helpers fill the question
 * list and counters that exist only while inReviewSession is true.
 */
package com.brasania.rescuer.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import com.brasania.rescuer.domain.service.ReviewService
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore
import com.brasania.rescuer.ui.screens.DraftController
import com.brasania.rescuer.ui.screens.DraftRegistry
import com.brasania.rescuer.ui.screens.OnboardingScreen
import com.brasania.rescuer.ui.screens.PracticeNavState
import com.brasania.rescuer.ui.screens.ReviewSummary
import com.brasania.rescuer.ui.screens.draftPageKeyForQuestion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each nullable overlay holder in this function means "open" when it is non-null. The BackHandler
 * and resetTabToHome close overlays only by setting these holders back to null or false.
 */
@Composable
internal fun AppScreenContent(
    authStore: AuthStore,
    repo: Repository,
    context: Context,
    settingsState: State<AppSettings>,
    settingsStore: SettingsStore,
    aiClient: AiClient?,
    authState: State<AuthState>,
    cloudApi: CloudApi,
    cipher: AesGcmCipher?,
    aiConfigState: State<AiConfig>,
) {
    // This scope belongs to the composition, so onboarding, check-in and pen-spec saves launched
    // on it are cancelled when this screen leaves composition.
    val scope = rememberCoroutineScope()
    val showAuth          = remember { mutableStateOf(false) }
    // This holds the name of the AI action waiting for login or privacy consent. Only "generate"
    // leads to a visible result when replayed; any other name is just cleared.
    val pendingAction     = remember { mutableStateOf<String?>(null) }
    val showPrivacyDialog = remember { mutableStateOf(false) }
    var showNoticeDialog  by remember { mutableStateOf(false) }
    // This runs once on the first composition and opens the login dialog only when
    // authStore.load() finds nothing stored.
    LaunchedEffect(Unit) {
        if (authStore.load() == null) showAuth.value = true
    }
    // A refused login token logs out and shows the login again.
    LaunchedEffect(Unit) { watchUnauthorized(authStore, showAuth) }
    val showQuotaNotice = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { watchQuotaExhausted(showQuotaNotice) }
    // The service notice opens each time this composable first enters composition; it is not tied
    // to any stored flag.
    LaunchedEffect(Unit) { showNoticeDialog = true }
    // Seeding runs once, on the IO dispatcher, so the repository work stays off the main thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { seedRepository(repo) } }
    // The effect is keyed on only the three reminder fields, so other settings changes do not
    // resync the reminder.
    LaunchedEffect(settingsState.value.remindEnabled, settingsState.value.remindHour, settingsState.value.remindMinute) {
        syncReminder(context, settingsState)
    }
    LaunchedEffect(settingsState.value) {
        // This mirrors the latest settings into SettingsHub on every change.
        publishSettings(settingsState)
    }
    // Sub-page shown over the current tab ("guide" etc.)
    val subScreen          = remember { mutableStateOf<String?>(null) }
    // autoGenerate is set by replayPendingAiAction and by tour step 1. autoFollowUp is set by tour
    // step 3, and guideTip holds the tour's message text. Screens in AppScreenBody read these
    // flags.
    val autoGenerate       = remember { mutableStateOf(false) }
    val autoFollowUp       = remember { mutableStateOf(false) }
    val guideTip           = remember { mutableStateOf<String?>(null) }
    val autoExamPicker     = remember { mutableStateOf(false) }
    // While onboarding is not finished, only the onboarding screen composes. No dialogs, points
    // fetch, draft controller or tabs exist until settings report onboarded.
    if (!settingsState.value.onboarded) {
        OnboardingScreen { grade, level, chosenTextbook, aiKey ->
            scope.launch {
                // completeOnboarding runs before grade and exam level are stored, and it receives
                // the font size read when the callback fires.
                completeOnboarding(aiKey, settingsStore, chosenTextbook, settingsState.value.fontSize, settingsState, repo, subScreen)
                settingsStore.update { s -> s.copy(grade = grade, examLevel = level) }
            }
        }
        return
    }
    // Continues the action that was waiting for login / privacy consent
    val replayPendingAiAction = {
        if (pendingAction.value == "generate") autoGenerate.value = true
        pendingAction.value = null
    }
    // Every route stores the action first. If aiClient is null, the login dialog opens; if privacy
    // was never shown, the consent dialog opens; otherwise the action is replayed at once. For
    // example, "generate" with both conditions met sets autoGenerate immediately.
    val requestAiAction = { action: String ->
        if (aiClient == null) { pendingAction.value = action; showAuth.value = true }
        else if (!settingsState.value.aiPrivacyShown) { pendingAction.value = action; showPrivacyDialog.value = true }
        else { pendingAction.value = action; replayPendingAiAction() }
    }
    // A null balance means no points fetch has returned yet.
    val pointsBalance = remember { mutableStateOf<Int?>(null) }
    val checkedToday = remember { mutableStateOf(false) }
    // This value is shown until the first points fetch returns.
    val checkinReward = remember { mutableIntStateOf(5) }
    // pointsTick carries no meaning of its own. It only serves as an effect key, so bumping it
    // forces a refetch.
    val pointsTick = remember { mutableIntStateOf(0) }
    // Points are refetched on every token change and after every check-in or recharge, which
    // bump pointsTick.
    LaunchedEffect(authState.value.token, pointsTick.intValue) {
        loadPointsStatus(cloudApi, authState, pointsBalance, checkedToday, checkinReward)
    }
    val checkinTip = remember { mutableStateOf<String?>(null) }
    // A user who is not logged in goes through requestAiAction with an empty action name. That
    // opens login or consent as needed, and nothing is replayed afterwards because only "generate"
    // has an effect.
    val doCheckin: () -> Unit = {
        if (!authState.value.loggedIn) requestAiAction("") else scope.launch {
            runCheckin(cloudApi, checkinTip, authState, pointsTick)
        }
    }
    if (showAuth.value) {
        // Dismissing login drops the waiting action, so it will not run after a later login.
        // Login alone does not continue the action: consent is still required before it is replayed.
        Dialog(onDismissRequest = { showAuth.value = false; pendingAction.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            // AuthSection receives the dialog, pending-action and consent holders, so it can close
            // itself, open the consent dialog and call the replay itself.
            AuthSection(cloudApi, authStore, settingsState, replayPendingAiAction, showAuth, pendingAction, showPrivacyDialog).Content()
        }
    }
    if (showPrivacyDialog.value) {
        // onDismissRequest does nothing, so tapping outside or pressing back cannot close this
        // dialog; only the confirm button content can.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                PrivacyConfirmButton(scope, settingsStore, settingsState, replayPendingAiAction, showPrivacyDialog)
            },
            title = { Text("AI 隐私说明") },
            text = { Text("使用 AI 功能时，你发送的题目内容会临时传到后端大模型（MiniMax），用于生成回复或出题。\n\n学迹（Rescuer）不会长期保存你的对话或题目内容。") }
        )
    }
    // Unlike the consent dialog, the quota notice can be dismissed from outside as well as by its
    // button.
    if (showQuotaNotice.value) {
        AlertDialog(onDismissRequest = { showQuotaNotice.value = false },
            confirmButton = { QuotaNoticeDismissButton(showQuotaNotice) },
            title = { Text("AI 额度用完了") }, text = { Text("积分不够了：签到或充值后再用 AI。") })
    }
    if (showNoticeDialog) {
        AlertDialog(onDismissRequest = { showNoticeDialog = false },
            confirmButton = { Button(onClick = { showNoticeDialog = false }) { Text("知道了") } },
            title = { Text("服务通知") }, text = { Text("服务升级已完成，我们加强了验证码防刷安全，并优化了链接跳转稳定性——一切都变得更稳了！签到、花币、沟通服务器都走华为高速通道。若点击链接无反应，先尝试关闭VPN或者更换网络。") })
    }
    // This is the index into tabs below, where 0 is practice and 5 is the profile tab.
    val selected = remember { mutableIntStateOf(0) }
    // Each epoch counter is bumped by resetTabToHome when its tab is tapped again, and the tab
    // uses the counter to return to its start page.
    val practiceEpoch = remember { mutableIntStateOf(0) }
    val reviewEpoch = remember { mutableIntStateOf(0) }
    val homeworkEpoch = remember { mutableIntStateOf(0) }
    val assistantEpoch = remember { mutableIntStateOf(0) }
    val aiPaperEpoch = remember { mutableIntStateOf(0) }
    val currentQuestion = remember { mutableStateOf<Question?>(null) }
    val examHistoryDetail = remember { mutableStateOf<ExamRecord?>(null) }
    val sameTopicSource = remember { mutableStateOf<Question?>(null) }
    val sameTopicExam = remember { mutableStateOf<List<Question>?>(null) }
    val openHomework = remember { mutableStateOf<Homework?>(null) }
    val homeworkBrowse = remember { mutableStateOf(false) }
    val homeworkExam = remember { mutableStateOf<List<Question>?>(null) }
    val homeworkLearn = remember { mutableStateOf<List<Question>?>(null) }
    // This index points into homeworkLearn. It is coerced to at least 0 when read, and an index
    // past the end gives no current question.
    val homeworkLearnIndex = remember { mutableIntStateOf(0) }
    val aiPaperExam = remember { mutableStateOf<List<Question>?>(null) }
    // nav gets its own scope so draft-base saves do not share the scope used for onboarding and
    // check-ins.
    val navScope = rememberCoroutineScope()
    val nav = remember {
        // Every change of the exam draft base is persisted.
        PracticeNavState { base -> navScope.launch { saveExamDraftBase(settingsStore, base) } }
    }
    // The saved exam draft base is read back into nav once, after nav exists, so later changes are
    // saved through the callback above.
    LaunchedEffect(Unit) { restoreExamDraft(nav, settingsStore) }
    val inReviewSession = remember { mutableStateOf(false) }
    val reviewPlanned = remember { mutableIntStateOf(0) }
    val reviewCorrect = remember { mutableIntStateOf(0) }
    val reviewWrong = remember { mutableIntStateOf(0) }
    // This is the mastered-mistake count taken when a review starts; finishReview subtracts it to
    // report how many were newly mastered.
    val reviewMasteredAtStart = remember { mutableIntStateOf(0) }
    val reviewSummary = remember { mutableStateOf<ReviewSummary?>(null) }
    // Pen changes made inside the draft are saved to settings here, and the effect below pushes
    // settings back into the draft, so the two stay in step in both directions.
    val draft = remember {
        DraftController(repo, scope) { pen, highlight ->
            scope.launch { savePenSpecs(settingsStore, pen, highlight) }
        }
    }
    LaunchedEffect(settingsState.value.penColorArgb, settingsState.value.penWidthDp, settingsState.value.highlightColorArgb, settingsState.value.highlightWidthDp) {
        applyPenSpecsToDraft(draft, settingsState)
    }
    // True when any of the three exam lists (same-topic, homework or AI paper) is open.
    val inListFlow = sameTopicExam.value != null || homeworkExam.value != null || aiPaperExam.value != null
    val reviewCurrent = homeworkLearn.value?.getOrNull(homeworkLearnIndex.intValue.coerceAtLeast(0))
    // A homework-learn question takes precedence over nav's choice. For example, with
    // homeworkLearn = [q7, q9] and index 1, the key is derived from q9's id and nav is not
    // consulted.
    val currentPageKey = if (reviewCurrent != null) draftPageKeyForQuestion(reviewCurrent.id)
                         else nav.resolveDraftBase(inListFlow, currentQuestion.value?.id)
    // The draft base key is reset whenever the page key changes, so each question or list keeps
    // its own draft.
    LaunchedEffect(currentPageKey) { setDraftBaseKey(draft, currentPageKey) }
    // Save open drafts when the whole app goes to the background
    DisposableEffect(Unit) {
        // The process lifecycle reports ON_STOP only when the whole app goes to the background,
        // not when a single activity stops.
        val owner = ProcessLifecycleOwner.get()
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_STOP) DraftRegistry.flushAll()
        }
        owner.lifecycle.addObserver(obs)
        // The effect's disposal is an ObserverDisposable built from the owner and the observer.
        ObserverDisposable(owner, obs)
    }
    // This runs again each time the same-topic exam list is opened, replaced or cleared.
    LaunchedEffect(sameTopicExam.value) {
        ensureExamDraftBase(nav, sameTopicExam)
    }
    // Null means no guided tour is running; runTourStep stores the current step number.
    val tourStep = remember { mutableStateOf<Int?>(null) }
    // Back closes the innermost open layer first
    BackHandler(enabled = currentQuestion.value != null || examHistoryDetail.value != null || sameTopicExam.value != null ||
        sameTopicSource.value != null || subScreen.value != null || homeworkExam.value != null ||
        homeworkLearn.value != null || openHomework.value != null || homeworkBrowse.value) {
        // Each press closes one layer. The check order differs from the enabled condition:
        // sameTopicSource is checked after sameTopicExam, and subScreen is checked last.
        when {
            // The question page closes before any list under it, so backing out of an exam
            // question returns to that exam's list.
            currentQuestion.value != null -> currentQuestion.value = null
            examHistoryDetail.value != null -> examHistoryDetail.value = null
            sameTopicExam.value != null -> sameTopicExam.value = null
            sameTopicSource.value != null -> sameTopicSource.value = null
            homeworkExam.value != null -> homeworkExam.value = null
            homeworkLearn.value != null -> homeworkLearn.value = null
            openHomework.value != null -> openHomework.value = null
            homeworkBrowse.value -> homeworkBrowse.value = false
            subScreen.value != null -> subScreen.value = null
        }
    }

    // The list order fixes the indexes used by selected and by resetTabToHome. Index 5 has no
    // epoch counter, so tapping it again only clears overlays.
    val tabs = listOf(Tab("刷题","✏️"), Tab("错题本","📕"), Tab("作业","📝"), Tab("模拟卷","📄"), Tab("助手","🤖"), Tab("我的","👤"))
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // AppScreenBody returns a function that takes the BoxWithConstraints scope, and it is
        // invoked here with this so the body can read the available size.
        AppScreenBody(
            draft = draft, scope = scope, repo = repo, settings = settingsState,
            practiceNav = nav, aiClient = aiClient, cloudApi = cloudApi, cipher = cipher,
            authStore = authStore, settingsStore = settingsStore, requestAiAction = requestAiAction,
            doCheckin = doCheckin, currentQuestion = currentQuestion, reviewSummary = reviewSummary,
            inReviewSession = inReviewSession, reviewEpoch = reviewEpoch,
            reviewPlanned = reviewPlanned, reviewCorrect = reviewCorrect, reviewWrong = reviewWrong,
            reviewMasteredAtStart = reviewMasteredAtStart, autoFollowUp = autoFollowUp,
            sameTopicSource = sameTopicSource, sameTopicExam = sameTopicExam, homeworkExam = homeworkExam,
            homeworkLearn = homeworkLearn, homeworkLearnIndex = homeworkLearnIndex, examHistoryDetail = examHistoryDetail,
            aiPaperExam = aiPaperExam, subScreen = subScreen, selected = selected,
            practiceEpoch = practiceEpoch, auth = authState, pointsBalance = pointsBalance,
            pointsTick = pointsTick, showAuth = showAuth, autoGenerate = autoGenerate,
            guideTip = guideTip, homeworkEpoch = homeworkEpoch, aiPaperEpoch = aiPaperEpoch,
            assistantEpoch = assistantEpoch, openHomework = openHomework, homeworkBrowse = homeworkBrowse,
            tourStep = tourStep, autoExamPicker = autoExamPicker, checkedToday = checkedToday,
            checkinReward = checkinReward, checkinTip = checkinTip, aiConfig = aiConfigState, tabs = tabs,
        ).invoke(this)
    }
}

/**
 * This only clears the session flag and zeroes the counters. It leaves reviewSummary, nav's list
 * and currentQuestion as they are.
 */
internal fun endReviewSession(
    inReviewSession: MutableState<Boolean>, reviewPlanned: MutableIntState, reviewCorrect: MutableIntState,
    reviewWrong: MutableIntState, reviewMasteredAtStart: MutableIntState,
) {
    inReviewSession.value = false
    reviewPlanned.intValue = 0
    reviewCorrect.intValue = 0
    reviewWrong.intValue = 0
    reviewMasteredAtStart.intValue = 0
}

// Switches tab and clears every overlay; tapping the current tab again resets that tab to its start page
internal fun resetTabToHome(
    practiceNav: PracticeNavState, selected: MutableIntState, practiceEpoch: MutableIntState,
    reviewEpoch: MutableIntState, homeworkEpoch: MutableIntState, aiPaperEpoch: MutableIntState,
    assistantEpoch: MutableIntState, subScreen: MutableState<String?>, currentQuestion: MutableState<Question?>,
    inReviewSession: MutableState<Boolean>, reviewPlanned: MutableIntState, reviewCorrect: MutableIntState,
    reviewWrong: MutableIntState, reviewMasteredAtStart: MutableIntState, examHistoryDetail: MutableState<ExamRecord?>,
    sameTopicSource: MutableState<Question?>, sameTopicExam: MutableState<List<Question>?>,
    openHomework: MutableState<Homework?>, homeworkBrowse: MutableState<Boolean>,
    homeworkExam: MutableState<List<Question>?>, homeworkLearn: MutableState<List<Question>?>,
    homeworkLearnIndex: MutableIntState, targetIndex: Int,
) {
    // The re-tap check reads selected before it is overwritten. Target 5 matches no branch, so
    // nothing is reset for it.
    if (selected.intValue == targetIndex) {
        when (targetIndex) {
            // The practice tab also sends nav back to its chapter list before bumping its epoch.
            0 -> { practiceNav.resetToChapters(); practiceEpoch.intValue++ }
            1 -> reviewEpoch.intValue++
            2 -> homeworkEpoch.intValue++
            3 -> aiPaperEpoch.intValue++
            4 -> assistantEpoch.intValue++
        }
    }
    // The clearing below runs on every tab switch, including a re-tap. Any running review session
    // is ended without a summary.
    selected.intValue = targetIndex
    subScreen.value = null
    currentQuestion.value = null
    endReviewSession(inReviewSession, reviewPlanned, reviewCorrect, reviewWrong, reviewMasteredAtStart)
    examHistoryDetail.value = null
    sameTopicSource.value = null
    sameTopicExam.value = null
    openHomework.value = null
    homeworkBrowse.value = false
    homeworkExam.value = null
    homeworkLearn.value = null
    // Resetting the index keeps a later homework-learn list from opening partway through.
    homeworkLearnIndex.intValue = 0
}

// Guided tour: step 1 starts on the home tab, later steps open a question (a sample one is inserted if the bank is empty)
internal fun runTourStep(
    scope: CoroutineScope, autoGenerate: MutableState<Boolean>, guideTip: MutableState<String?>,
    practiceNav: PracticeNavState, selected: MutableIntState, practiceEpoch: MutableIntState,
    reviewEpoch: MutableIntState, homeworkEpoch: MutableIntState, aiPaperEpoch: MutableIntState,
    assistantEpoch: MutableIntState, subScreen: MutableState<String?>, currentQuestion: MutableState<Question?>,
    inReviewSession: MutableState<Boolean>, reviewPlanned: MutableIntState, reviewCorrect: MutableIntState,
    reviewWrong: MutableIntState, reviewMasteredAtStart: MutableIntState, examHistoryDetail: MutableState<ExamRecord?>,
    sameTopicSource: MutableState<Question?>, sameTopicExam: MutableState<List<Question>?>,
    openHomework: MutableState<Homework?>, homeworkBrowse: MutableState<Boolean>,
    homeworkExam: MutableState<List<Question>?>, homeworkLearn: MutableState<List<Question>?>,
    homeworkLearnIndex: MutableIntState, tourStep: MutableState<Int?>, repo: Repository,
    draft: DraftController, autoFollowUp: MutableState<Boolean>, step: Int,
) {
    // Step 1 goes through resetTabToHome with target 0, so if practice is already selected, the
    // practice tab is reset to its chapters as well.
    if (step == 1) {
        autoGenerate.value = true
        guideTip.value = null
        resetTabToHome(
            practiceNav, selected, practiceEpoch, reviewEpoch, homeworkEpoch, aiPaperEpoch, assistantEpoch,
            subScreen, currentQuestion, inReviewSession, reviewPlanned, reviewCorrect, reviewWrong,
            reviewMasteredAtStart, examHistoryDetail, sameTopicSource, sameTopicExam, openHomework,
            homeworkBrowse, homeworkExam, homeworkLearn, homeworkLearnIndex, 0
        )
        tourStep.value = 1
    } else {
        // Every step other than 1 opens the first question in the bank. The bank is read
        // asynchronously, so tourStep changes only after the lookup finishes.
        scope.launch {
            // When the bank is empty, a sample calculation question is inserted and read back by
            // the id that insert returns.
            val question = repo.questionDao.getAll().firstOrNull() ?: run {
                val id = repo.questionDao.insert(
                    Question(
                        0L, "求极限：\\lim_{x \\to 0}\\dfrac{\\sin x}{x}", "", null, "1",
                        "这是第一重要极限，直接得 1。想练手的话，可以在草稿纸上把推导写一遍。",
                        "", "", "", null, null, "示例题", QuestionType.CALC, 0, QuestionSource.MANUAL,
                    )
                )
                guideTip.value = "库里还没有题，我放了一道【示例题】给你练手 —— 随时可以去题库里删掉。"
                repo.questionDao.getById(id)
            }
            // Here no question could be read back after the insert. The tour ends, and the guide
            // sub-page opens with a tip asking the user to import material.
            if (question == null) {
                guideTip.value = "插入示例题失败，请先到「导入资料」弄一道题进来。"
                tourStep.value = null
                subScreen.value = "guide"
            } else {
                guideTip.value = null
                // Step 3 also asks the question page to start a follow-up automatically, and step
                // 2 opens the draft if it is closed. Unlike step 1, other open overlays are not
                // cleared here.
                if (step == 3) autoFollowUp.value = true
                selected.intValue = 0
                subScreen.value = null
                currentQuestion.value = question
                if (step == 2 && !draft.isOpen) draft.toggleOpen()
                tourStep.value = step
            }
        }
    }
}

// Starts a review run over the list (or just the given question), opening at that question
internal fun startReviewFrom(
    nav: PracticeNavState, scope: CoroutineScope, reviewPlanned: MutableIntState, reviewCorrect: MutableIntState,
    reviewWrong: MutableIntState, inReviewSession: MutableState<Boolean>, repo: Repository,
    reviewMasteredAtStart: MutableIntState, currentQuestion: MutableState<Question?>,
    list: List<Question>, question: Question?,
) {
    // If list is empty, the run covers just the given question. For example, with list = [a, b, c]
    // and question b, startIndex is 1; a question not in the list gives -1, which is coerced to 0,
    // so the run opens at a.
    val items = list.ifEmpty { listOfNotNull(question) }
    // With an empty list and a null question, no session starts and no state is changed.
    if (items.isEmpty()) return
    val startIndex = if (question != null) items.indexOfFirst { it.id == question.id }.coerceAtLeast(0) else 0
    nav.listQuestions = items
    nav.openIndex = startIndex
    reviewPlanned.intValue = items.size
    reviewCorrect.intValue = 0
    reviewWrong.intValue = 0
    inReviewSession.value = true
    // The mastered baseline is filled in asynchronously, after inReviewSession is already true.
    scope.launch {
        reviewMasteredAtStart.intValue = repo.questionDao.getMistakes().count { it.mastered }
    }
    currentQuestion.value = items.getOrNull(startIndex) ?: question
}

/**
 * This builds the end-of-review summary, then leaves the session. The counters are not zeroed
 * here, so the summary uses their final values.
 */
internal fun finishReview(
    scope: CoroutineScope, repo: Repository, reviewPlanned: MutableIntState, reviewCorrect: MutableIntState,
    reviewWrong: MutableIntState, reviewMasteredAtStart: MutableIntState, reviewSummary: MutableState<ReviewSummary?>,
    inReviewSession: MutableState<Boolean>, currentQuestion: MutableState<Question?>,
) {
    scope.launch {
        // A mistake counts as still due when it is not mastered and its nextReviewAt is null or
        // not later than now; a null time is treated as 0, so it is always due.
        val dueLeft = repo.questionDao.getMistakes().count {
            !it.mastered && (it.nextReviewAt ?: 0L) <= System.currentTimeMillis()
        }
        val masteredNow = repo.questionDao.getMistakes().count { it.mastered }
        // The newly mastered count is masteredNow minus the baseline, floored at 0. For example,
        // 12 now and 10 at the start gives 2, while 9 now and 10 at the start gives 0.
        reviewSummary.value = ReviewSummary(
            reviewPlanned.intValue,
            reviewCorrect.intValue,
            reviewWrong.intValue,
            dueLeft,
            (masteredNow - reviewMasteredAtStart.intValue).coerceAtLeast(0),
        )
        // The summary is set before the session flag and question are cleared, so the summary is
        // ready when the review view closes.
        inReviewSession.value = false
        currentQuestion.value = null
    }
}

/** "Another round" from the review summary: a fresh due queue, started like [startReviewFrom]. */
internal suspend fun startReviewRestart(
    repo: Repository, nav: PracticeNavState, settings: State<AppSettings>, reviewEpoch: MutableIntState,
    reviewPlanned: MutableIntState, reviewCorrect: MutableIntState, reviewWrong: MutableIntState,
    inReviewSession: MutableState<Boolean>, reviewMasteredAtStart: MutableIntState,
    currentQuestion: MutableState<Question?>,
) {
    // The review tab rebuilds its queue either way; with nothing due, it is where the round ends.
    reviewEpoch.intValue++
    val items = ReviewService(repo).dueQueue(System.currentTimeMillis(), settings.value.dailyReviewLimit)
    // With nothing due, the function returns after the epoch bump. inReviewSession and the
    // counters keep their values.
    if (items.isEmpty()) return
    nav.listQuestions = items
    nav.openIndex = 0
    reviewPlanned.intValue = items.size
    reviewCorrect.intValue = 0
    reviewWrong.intValue = 0
    // Unlike startReviewFrom, the baseline is awaited here, before the session is flagged as
    // running.
    reviewMasteredAtStart.intValue = repo.questionDao.getMistakes().count { it.mastered }
    inReviewSession.value = true
    currentQuestion.value = items.first()
}

/** After an answer is recorded: the stored question replaces the shown one and its list entry. */
internal suspend fun refreshAnsweredQuestion(repo: Repository, nav: PracticeNavState, q: Question, currentQuestion: MutableState<Question?>) {
    // If the question no longer exists in the store, neither the list nor the shown question is
    // changed.
    val fresh = repo.questionDao.getById(q.id) ?: return
    nav.listQuestions = nav.listQuestions.map { if (it.id == fresh.id) fresh else it }
    // The shown question is replaced only if it is still the answered one, since the user may have
    // moved on while the lookup was suspended.
    if (currentQuestion.value?.id == fresh.id) currentQuestion.value = fresh
}
