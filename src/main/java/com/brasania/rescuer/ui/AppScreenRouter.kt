/*
 * Picks exactly one screen to show from a large set of shared navigation state that the caller
 * owns and passes in. On each composition, invoke checks that state in a fixed priority order: the
 * review summary, then the open question, then the same-topic exam, same-topic source, homework
 * exam, homework learning, exam-history detail, AI-paper exam, the named sub-screen string, and
 * finally the bottom-tab index. Every screen's callbacks only write to these states, so the next
 * recomposition falls into a different branch. Any repository or settings work that suspends is
 * launched on the injected scope rather than run during composition.
 */
package com.brasania.rescuer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brasania.rescuer.ai.AesGcmCipher
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.data.AuthState
import com.brasania.rescuer.data.AuthStore
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.ExamRecord
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore
import com.brasania.rescuer.ui.screens.AiPaperListScreen
import com.brasania.rescuer.ui.screens.DraftController
import com.brasania.rescuer.ui.screens.ExamDetailScreen
import com.brasania.rescuer.ui.screens.ExamHistoryScreen
import com.brasania.rescuer.ui.screens.FolderManagementScreen
import com.brasania.rescuer.ui.screens.GuideScreen
import com.brasania.rescuer.ui.screens.HomeworkDetailScreen
import com.brasania.rescuer.ui.screens.HomeworkHomeScreen
import com.brasania.rescuer.ui.screens.HomeworkListScreen
import com.brasania.rescuer.ui.screens.HomeworkLearnScreen
import com.brasania.rescuer.ui.screens.MockExamScreen
import com.brasania.rescuer.ui.screens.PracticeNavState
import com.brasania.rescuer.ui.screens.PrivacyScreen
import com.brasania.rescuer.ui.screens.QuestionDetailScreen
import com.brasania.rescuer.ui.screens.RechargeScreen
import com.brasania.rescuer.ui.screens.ReviewSummary
import com.brasania.rescuer.ui.screens.ReviewSummaryScreen
import com.brasania.rescuer.ui.screens.SameTopicScreen
import com.brasania.rescuer.ui.screens.ProfileScreen
import com.brasania.rescuer.ui.screens.AssistantScreen
import com.brasania.rescuer.ui.screens.PracticeScreen
import com.brasania.rescuer.ui.screens.ReviewScreen
import com.brasania.rescuer.ui.screens.StatisticsScreen
import com.brasania.rescuer.ui.screens.TextbookCatalogScreen
import com.brasania.rescuer.ui.screens.newExamDraftKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements a composable () -> Unit so an instance can be passed wherever a composable lambda is
 * expected. It keeps no state of its own: every MutableState and MutableIntState belongs to the
 * caller, so a write here recomposes anything else that reads the same holder. aiClient and cipher
 * are nullable and are passed through as they are, except that the practice tab builds a fallback
 * client.
 */
internal class AppScreenRouter(
    private val scope: CoroutineScope, private val repo: Repository,
    private val settingsState: State<AppSettings>, private val practiceNav: PracticeNavState,
    private val aiClient: AiClient?, private val draft: DraftController,
    private val cloudApi: CloudApi, private val cipher: AesGcmCipher?, private val authStore: AuthStore,
    private val settingsStore: SettingsStore, private val requestAiAction: (String) -> Unit, private val doCheckin: () -> Unit,
    private val currentQuestionState: MutableState<Question?>, private val reviewSummaryState: MutableState<ReviewSummary?>,
    private val inReviewSessionState: MutableState<Boolean>, private val reviewEpoch: MutableIntState,
    private val reviewPlanned: MutableIntState, private val reviewCorrect: MutableIntState,
    private val reviewWrong: MutableIntState, private val reviewMasteredAtStart: MutableIntState,
    private val autoFollowUpState: MutableState<Boolean>, private val sameTopicSourceState: MutableState<Question?>,
    private val sameTopicExamState: MutableState<List<Question>?>, private val homeworkExamState: MutableState<List<Question>?>,
    private val homeworkLearnState: MutableState<List<Question>?>, private val homeworkLearnIndex: MutableIntState,
    private val examHistoryDetailState: MutableState<ExamRecord?>, private val aiPaperExamState: MutableState<List<Question>?>,
    private val subScreenState: MutableState<String?>, private val selected: MutableIntState,
    private val practiceEpoch: MutableIntState, private val authState: State<AuthState>,
    private val pointsBalanceState: MutableState<Int?>, private val pointsTick: MutableIntState,
    private val showAuthState: MutableState<Boolean>, private val autoGenerateState: MutableState<Boolean>,
    private val guideTipState: MutableState<String?>, private val homeworkEpoch: MutableIntState,
    private val aiPaperEpoch: MutableIntState, private val assistantEpoch: MutableIntState,
    private val openHomeworkState: MutableState<Homework?>, private val homeworkBrowseState: MutableState<Boolean>,
    private val tourStepState: MutableState<Int?>, private val autoExamPickerState: MutableState<Boolean>,
    private val checkedTodayState: MutableState<Boolean>, private val checkinReward: MutableIntState,
    private val checkinTipState: MutableState<String?>, private val aiConfigState: State<AiConfig>
) : @Composable () -> Unit {

    // Only the first matching branch renders, and that order is the navigation stack. For example,
    // a question opened from the library sets currentQuestionState, which outranks the "library"
    // sub-screen. Clearing the question therefore lands back on the library without any explicit
    // back target.
    @Composable
    override fun invoke() {
        // Read once per composition, so the callbacks below capture this value rather than reading
        // the state again later.
        val activeQuestion = currentQuestionState.value
        val reviewSummary = reviewSummaryState.value
        // A non-null summary hides everything else, including an open question, until one of its
        // two callbacks clears it.
        if (reviewSummary != null) {
            // Leaving the summary clears both the summary and the session flag, resets the
            // practice navigation, and bumps reviewEpoch, which ReviewScreen receives as its
            // reviewEpoch argument.
            ReviewSummaryScreen(summary = reviewSummary, onBack = {
                reviewSummaryState.value = null; inReviewSessionState.value = false; practiceNav.resetToChapters(); reviewEpoch.intValue++
            }, onAnotherRound = {
                reviewSummaryState.value = null
                scope.launch {
                    // The summary is cleared synchronously before the coroutine starts, so the UI
                    // leaves this screen at once. What opens next depends on the states
                    // startReviewRestart writes.
                    startReviewRestart(
                        repo, practiceNav, settingsState, reviewEpoch, reviewPlanned, reviewCorrect,
                        reviewWrong, inReviewSessionState, reviewMasteredAtStart, currentQuestionState
                    )
                }
            })
        } else if (activeQuestion != null) {
            // Previous and next are computed against whatever list practiceNav currently holds,
            // not against the screen the question was opened from.
            val siblings = practiceNav.listQuestions
            // Yields -1 when the question is not in the list, for example when it was opened from
            // a screen that does not fill listQuestions.
            val idx = siblings.indexOfFirst { it.id == activeQuestion.id }
            // Example: with 5 siblings and idx 4, the range 0 until 4 excludes 4, so there is no
            // next question. With idx -1 or an empty list, both next and previous are null.
            val nextQuestion = if (idx in 0 until siblings.size - 1) siblings[idx + 1] else null
            // With idx 0 or -1 there is no previous question. With idx 3 the previous question is
            // siblings[2].
            val previousQuestion = if (idx > 0) siblings[idx - 1] else null
            // onPrevious and onNext update openIndex together with the question so that
            // reviewProgress stays in step. onAnswered refreshes using the captured
            // activeQuestion. reviewProgress clamps the index: openIndex -1 with 5 siblings gives
            // 1 to 5, and openIndex 2 gives 3 to 5.
            QuestionDetailScreen(repo, activeQuestion, aiClient, settingsState.value.variantAfterCorrect, settingsState.value.hintLevels,
                onPractiseSimilar = { currentQuestionState.value = null; sameTopicSourceState.value = it },
                onBack = { currentQuestionState.value = null }, autoFollowUp = autoFollowUpState.value,
                onAutoFollowUpConsumed = { autoFollowUpState.value = false },
                hasPrevious = previousQuestion != null,
                onPrevious = { previousQuestion?.let { currentQuestionState.value = it; practiceNav.openIndex = idx - 1 } },
                hasNext = nextQuestion != null, hasList = siblings.isNotEmpty(),
                onNext = { nextQuestion?.let { currentQuestionState.value = it; practiceNav.openIndex = idx + 1 } },
                onBackToList = { practiceNav.openIndex = -1; currentQuestionState.value = null },
                onAnswered = { scope.launch { refreshAnsweredQuestion(repo, practiceNav, activeQuestion, currentQuestionState) } },
                onReviewResult = { res -> if (inReviewSessionState.value) when (res) {
                    // Counts only while a review session is active. HALF is tallied with WRONG, so
                    // the two counters together equal the number of answered review attempts.
                    AttemptResult.CORRECT -> reviewCorrect.intValue++
                    AttemptResult.WRONG, AttemptResult.HALF -> reviewWrong.intValue++
                } },
                // Position within the review queue, shown only during a review session
                reviewProgress = if (inReviewSessionState.value && siblings.isNotEmpty()) (practiceNav.openIndex + 1).coerceIn(1, siblings.size) to siblings.size else null,
                onEndReview = { finishReview(scope, repo, reviewPlanned, reviewCorrect, reviewWrong, reviewMasteredAtStart, reviewSummaryState, inReviewSessionState, currentQuestionState) },
                inReviewSession = inReviewSessionState.value
            )
        } else if (sameTopicExamState.value != null) {
            // Checked before sameTopicSourceState, so the exam started from SameTopicScreen covers
            // it while the source stays set. Backing out clears the exam list and examDraftBase
            // and returns to SameTopicScreen.
            MockExamScreen(repo, sameTopicExamState.value!!, aiClient = aiClient, draft = draft, onBack = { sameTopicExamState.value = null; practiceNav.examDraftBase = null })
        } else if (sameTopicSourceState.value != null) {
            // Positional callbacks: open a question, which outranks this branch, so its back
            // returns here; start an exam with the given list; and close.
            SameTopicScreen(repo, sameTopicSourceState.value!!, { currentQuestionState.value = it }, { sameTopicExamState.value = it }, { sameTopicSourceState.value = null })
        } else if (homeworkExamState.value != null) {
            // Backing out of this exam only clears the list and leaves practiceNav.examDraftBase
            // untouched.
            MockExamScreen(repo, homeworkExamState.value!!, aiClient = aiClient, draft = draft, onBack = { homeworkExamState.value = null })
        } else if (homeworkLearnState.value != null) {
            // The index lives in caller state so the learning position survives recomposition.
            // Practising a similar question clears the list but keeps the index, while back resets
            // the index to 0.
            HomeworkLearnScreen(repo, homeworkLearnState.value!!, homeworkLearnIndex.intValue, { homeworkLearnIndex.intValue = it }, aiClient,
                settingsState.value.hintLevels, settingsState.value.variantAfterCorrect,
                { q -> homeworkLearnState.value = null; sameTopicSourceState.value = q },
                { homeworkLearnState.value = null; homeworkLearnIndex.intValue = 0 }
            )
        } else if (examHistoryDetailState.value != null) {
            // Ranks above the sub-screen checks, so a detail opened from ExamHistoryScreen covers
            // it. Back returns to the history because subScreenState is still "examHistory".
            ExamDetailScreen(examHistoryDetailState.value!!, onBack = { examHistoryDetailState.value = null })
        } else if (aiPaperExamState.value != null) {
            // Closing clears both the exam list and the draft key that AiPaperListScreen set when
            // starting it.
            MockExamScreen(repo, aiPaperExamState.value!!, aiClient = aiClient, draft = draft, onBack = { aiPaperExamState.value = null; practiceNav.examDraftBase = null })
        } else if (subScreenState.value == "aiPapers") {
            // A fresh draft key is assigned before the exam list, so the exam composes with the
            // new key. The third callback closes the sub-screen.
            AiPaperListScreen(repo, { practiceNav.examDraftBase = newExamDraftKey(); aiPaperExamState.value = it }, { subScreenState.value = null })
        } else if (subScreenState.value == "examHistory") {
            ExamHistoryScreen(repo, onOpenDetail = { examHistoryDetailState.value = it }, onBack = { subScreenState.value = null })
        } else if (subScreenState.value == "stats") {
            // onGoPractice closes the sub-screen, switches to tab 0, and bumps practiceEpoch
            // synchronously. The list for the weak point is filled afterwards in a coroutine.
            StatisticsScreen(repo, onBack = { subScreenState.value = null },
                onGoPractice = { kpId ->
                    subScreenState.value = null; selected.intValue = 0; practiceEpoch.intValue++
                    // Opens the weak point's questions, as a tap on that point in the practice tab does.
                    scope.launch {
                        // When no knowledge point matches kpId, only the tab switch above takes
                        // effect and practiceNav keeps its previous list.
                        repo.knowledgePointDao.getById(kpId)?.let { kp ->
                            practiceNav.chapterKpSelect = repo.chapterDao.getById(kp.chapterId)
                            // Replaces the sibling list used for previous/next navigation and
                            // review progress.
                            practiceNav.listQuestions = repo.questionDao.getByKnowledgePoint(kp.id)
                            // An index of -1 means no question is open, the same value
                            // onBackToList writes.
                            practiceNav.openIndex = -1
                            practiceNav.listTitle = kp.name
                        }
                    }
                })
        } else if (subScreenState.value == "recharge") {
            // onRecharged bumps pointsTick. This router never reads it; the counter only acts as a
            // signal for whoever owns the state.
            RechargeScreen(cloudApi, authState.value.token, pointsBalanceState.value,
                onBack = { subScreenState.value = null }, onRecharged = { pointsTick.intValue++ })
        } else if (subScreenState.value == "settings") {
            // Privacy is reached only from here, and its back target is "settings" rather than
            // null, so it behaves as a nested page.
            SettingsScreenWithBack(repo, cipher, authStore, cloudApi, authState.value,
                onOpenAuth = { showAuthState.value = true }, onOpenPrivacy = { subScreenState.value = "privacy" }, onBack = { subScreenState.value = null })
        } else if (subScreenState.value == "privacy") {
            PrivacyScreen(onBack = { subScreenState.value = "settings" })
        } else if (subScreenState.value == "library") {
            // A question opened here keeps practiceNav's existing list, so previous and next
            // follow that list rather than the library.
            QuestionLibraryScreenWithBack(repo,
                onOpen = { currentQuestionState.value = it },
                onManageFolders = { subScreenState.value = "folders" },
                onBack = { subScreenState.value = null })
        } else if (subScreenState.value == "guide") {
            // Every tour action goes through runTourStep with nearly all navigation state plus the
            // action key. Finishing clears both the sub-screen and tourStepState.
            GuideScreen(onAction = { key ->
                runTourStep(
                    scope, autoGenerateState, guideTipState, practiceNav, selected, practiceEpoch,
                    reviewEpoch, homeworkEpoch, aiPaperEpoch, assistantEpoch, subScreenState, currentQuestionState,
                    inReviewSessionState, reviewPlanned, reviewCorrect, reviewWrong, reviewMasteredAtStart,
                    examHistoryDetailState, sameTopicSourceState, sameTopicExamState, openHomeworkState,
                    homeworkBrowseState, homeworkExamState, homeworkLearnState, homeworkLearnIndex, tourStepState,
                    repo, draft, autoFollowUpState, key
                )
            }, onSettings = { subScreenState.value = "settings" },
                onDone = { subScreenState.value = null; tourStepState.value = null }, tip = guideTipState.value)
        } else if (subScreenState.value == "catalog") {
            // Back returns to the bottom tabs, because subScreenState becomes null.
            TextbookCatalogScreen(repo, onBack = { subScreenState.value = null })
        } else if (subScreenState.value == "folders") {
            // Reached from both the library and the profile. Back always clears the sub-screen
            // rather than returning to the library.
            FolderManagementScreen(repo, onBack = { subScreenState.value = null })
        } else when (selected.intValue) {
            // Bottom tabs: 0 practice, 1 review, 2 homework, 3 AI papers, 4 assistant, otherwise profile
            0 -> PracticeScreen(
                // Logged out, the practice tab still gets a client: the user's own AI settings.
                repo = repo, aiClient = aiClient ?: remember(aiConfigState.value) { AiClient(aiConfigState.value) }, epoch = practiceEpoch.intValue, nav = practiceNav, draft = draft,
                onOpen = { currentQuestionState.value = it },
                dailyNewLimit = settingsState.value.dailyNewLimit, examMinutes = settingsState.value.examMinutes,
                streak = settingsState.value.checkInStreak, checkInDays = settingsState.value.checkInDays,
                onLocalCheckIn = { scope.launch { settingsStore.checkInToday() } },
                onMakeUpCheckIn = { day -> scope.launch { settingsStore.makeUpCheckIn(day) } },
                onGoHomework = {
                    resetTabToHome(
                        practiceNav, selected, practiceEpoch, reviewEpoch, homeworkEpoch, aiPaperEpoch, assistantEpoch,
                        subScreenState, currentQuestionState, inReviewSessionState, reviewPlanned, reviewCorrect,
                        reviewWrong, reviewMasteredAtStart, examHistoryDetailState, sameTopicSourceState,
                        sameTopicExamState, openHomeworkState, homeworkBrowseState, homeworkExamState,
                        homeworkLearnState, homeworkLearnIndex, 2
                    )
                },
                onStartReview = {
                    resetTabToHome(
                        practiceNav, selected, practiceEpoch, reviewEpoch, homeworkEpoch, aiPaperEpoch, assistantEpoch,
                        subScreenState, currentQuestionState, inReviewSessionState, reviewPlanned, reviewCorrect,
                        reviewWrong, reviewMasteredAtStart, examHistoryDetailState, sameTopicSourceState,
                        sameTopicExamState, openHomeworkState, homeworkBrowseState, homeworkExamState,
                        homeworkLearnState, homeworkLearnIndex, 1
                    )
                },
                onGoAiPapers = {
                    resetTabToHome(
                        practiceNav, selected, practiceEpoch, reviewEpoch, homeworkEpoch, aiPaperEpoch, assistantEpoch,
                        subScreenState, currentQuestionState, inReviewSessionState, reviewPlanned, reviewCorrect,
                        reviewWrong, reviewMasteredAtStart, examHistoryDetailState, sameTopicSourceState,
                        sameTopicExamState, openHomeworkState, homeworkBrowseState, homeworkExamState,
                        homeworkLearnState, homeworkLearnIndex, 3
                    )
                },
                autoGenerate = autoGenerateState.value, onAutoGenerateConsumed = { autoGenerateState.value = false },
                onOpenLibrary = { subScreenState.value = "library" }, onStartTour = { subScreenState.value = "guide" },
                autoExamPicker = autoExamPickerState.value, onAutoExamPickerConsumed = { autoExamPickerState.value = false },
                requestAiAction = requestAiAction,
                pointsBalance = pointsBalanceState.value,
                checkedInToday = checkedTodayState.value, onCheckIn = doCheckin,
                checkinReward = checkinReward.intValue, checkinTip = checkinTipState.value.orEmpty()
            )
            // Both entry points go through startReviewFrom with the queue and a starting question.
            // Starting with an empty queue passes null as the first question.
            1 -> ReviewScreen(repo,
                onOpen = { q, siblings -> startReviewFrom(practiceNav, scope, reviewPlanned, reviewCorrect, reviewWrong, inReviewSessionState, repo, reviewMasteredAtStart, currentQuestionState, siblings, q) },
                dailyLimit = settingsState.value.dailyReviewLimit,
                reviewEpoch = reviewEpoch.intValue, onStartReview = { siblings -> startReviewFrom(practiceNav, scope, reviewPlanned, reviewCorrect, reviewWrong, inReviewSessionState, repo, reviewMasteredAtStart, currentQuestionState, siblings, siblings.firstOrNull()) })
            // The homework tab has three layers, checked in this order: an opened homework, then
            // the full list, then the home view.
            2 -> {
                val openedHomework = openHomeworkState.value
                // An opened homework wins over the browse flag, so closing it returns to the list
                // or the home view, whichever was showing before.
                if (openedHomework != null) {
                    // The siblings and openIndex are set before currentQuestionState, so the
                    // question screen composes with a matching list. A question missing from
                    // siblings gets -1.
                    HomeworkDetailScreen(repo, openedHomework,
                        onOpenQuestion = { q, siblings ->
                            practiceNav.listQuestions = siblings
                            practiceNav.openIndex = siblings.indexOfFirst { it.id == q.id }
                            currentQuestionState.value = q
                        },
                        onLearn = { homeworkLearnIndex.intValue = 0; homeworkLearnState.value = it },
                        onExam = { homeworkExamState.value = it },
                        onBack = { openHomeworkState.value = null })
                } else if (homeworkBrowseState.value) {
                    // regenKey pairs the homework exam list with homeworkEpoch, so it changes when
                    // an exam opens or closes, or when the epoch is bumped.
                    HomeworkListScreen(repo, onOpen = { openHomeworkState.value = it },
                        onBack = { homeworkBrowseState.value = false }, regenKey = homeworkExamState.value to homeworkEpoch.intValue)
                } else {
                    // Shares the same regenKey and opening callback as the list. onViewAll only
                    // flips the browse flag.
                    HomeworkHomeScreen(repo, onOpen = { openHomeworkState.value = it },
                        onViewAll = { homeworkBrowseState.value = true }, regenKey = homeworkExamState.value to homeworkEpoch.intValue)
                }
            }
            // As a tab it has no back target, so the close callback does nothing. The third
            // callback hands off to the practice tab.
            3 -> AiPaperListScreen(repo, { practiceNav.examDraftBase = newExamDraftKey(); aiPaperExamState.value = it },
                {},
                {
                    // Set before the tab reset within the same callback, so PracticeScreen
                    // composes with autoExamPicker true and clears it through
                    // onAutoExamPickerConsumed.
                    autoExamPickerState.value = true
                    resetTabToHome(
                        practiceNav, selected, practiceEpoch, reviewEpoch, homeworkEpoch, aiPaperEpoch, assistantEpoch,
                        subScreenState, currentQuestionState, inReviewSessionState, reviewPlanned, reviewCorrect,
                        reviewWrong, reviewMasteredAtStart, examHistoryDetailState, sameTopicSourceState,
                        sameTopicExamState, openHomeworkState, homeworkBrowseState, homeworkExamState,
                        homeworkLearnState, homeworkLearnIndex, 0
                    )
                })
            // The assistant tab receives the current AiConfig and the possibly null aiClient. Its
            // action calls requestAiAction with an empty string.
            4 -> AssistantScreen(aiConfigState.value, aiClient, repo, assistantEpoch.intValue,
                aiConsented = settingsState.value.aiPrivacyShown, onAction = { requestAiAction("") })
            else -> ProfileScreen(repo,
                { subScreenState.value = "settings" },
                { subScreenState.value = "library" },
                { subScreenState.value = "examHistory" },
                { subScreenState.value = "catalog" },
                { subScreenState.value = "guide" },
                { subScreenState.value = "stats" },
                { subScreenState.value = "recharge" },
                pointsBalanceState.value, checkedTodayState.value, doCheckin, checkinTipState.value,
                onFolders = { subScreenState.value = "folders" }, onAiPapers = { subScreenState.value = "aiPapers" })
        }
    }
}
