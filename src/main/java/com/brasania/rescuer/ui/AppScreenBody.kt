/*
 * Composes the app screen inside a BoxWithConstraints: a screen router built from shared state
 * holders, the tab layout that wraps it inside the draft host, an optional guide tour bar and a
 * corner badge. The class only holds state and callbacks, and passes those holders straight to
 * AppScreenRouter, AppTabLayout or runTourStep, so all of them read and write the same values. The
 * width from the constraints chooses the wide or narrow layout. The navRect state handed to
 * AppTabLayout sets the bottom inset that the tour bar and the draft host share. The tour bar
 * shows only while tourStep holds a number, and its buttons either move the tour forward through
 * runTourStep or clear tourStep.
 */
package com.brasania.rescuer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.brasania.rescuer.ai.AesGcmCipher
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.data.AuthState
import com.brasania.rescuer.data.AuthStore
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.model.ExamRecord
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore
import com.brasania.rescuer.ui.screens.DraftController
import com.brasania.rescuer.ui.screens.DraftHost
import com.brasania.rescuer.ui.screens.PracticeNavState
import com.brasania.rescuer.ui.screens.ReviewSummary
import com.brasania.rescuer.ui.screens.TourBar
import kotlinx.coroutines.CoroutineScope

/** Body of the app screen's BoxWithConstraints: the screen content inside the draft host,
 *  the guide tour bar while a tour step is active, and a small badge in the top end corner. */
internal class AppScreenBody(
    private val draft: DraftController,
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val settings: State<AppSettings>,
    private val practiceNav: PracticeNavState,
    private val aiClient: AiClient?,
    private val cloudApi: CloudApi,
    private val cipher: AesGcmCipher?,
    private val authStore: AuthStore,
    private val settingsStore: SettingsStore,
    private val requestAiAction: (String) -> Unit,
    private val doCheckin: () -> Unit,
    private val currentQuestion: MutableState<Question?>,
    private val reviewSummary: MutableState<ReviewSummary?>,
    private val inReviewSession: MutableState<Boolean>,
    private val reviewEpoch: MutableIntState,
    private val reviewPlanned: MutableIntState,
    private val reviewCorrect: MutableIntState,
    private val reviewWrong: MutableIntState,
    private val reviewMasteredAtStart: MutableIntState,
    private val autoFollowUp: MutableState<Boolean>,
    private val sameTopicSource: MutableState<Question?>,
    private val sameTopicExam: MutableState<List<Question>?>,
    private val homeworkExam: MutableState<List<Question>?>,
    private val homeworkLearn: MutableState<List<Question>?>,
    private val homeworkLearnIndex: MutableIntState,
    private val examHistoryDetail: MutableState<ExamRecord?>,
    private val aiPaperExam: MutableState<List<Question>?>,
    private val subScreen: MutableState<String?>,
    private val selected: MutableIntState,
    private val practiceEpoch: MutableIntState,
    private val auth: State<AuthState>,
    private val pointsBalance: MutableState<Int?>,
    private val pointsTick: MutableIntState,
    private val showAuth: MutableState<Boolean>,
    private val autoGenerate: MutableState<Boolean>,
    private val guideTip: MutableState<String?>,
    private val homeworkEpoch: MutableIntState,
    private val aiPaperEpoch: MutableIntState,
    private val assistantEpoch: MutableIntState,
    private val openHomework: MutableState<Homework?>,
    private val homeworkBrowse: MutableState<Boolean>,
    private val tourStep: MutableState<Int?>,
    private val autoExamPicker: MutableState<Boolean>,
    private val checkedToday: MutableState<Boolean>,
    private val checkinReward: MutableIntState,
    private val checkinTip: MutableState<String?>,
    private val aiConfig: State<AiConfig>,
    private val tabs: List<Tab>,
) {
    // Operator form, so the owner can call an instance like a function with its box scope. Every
    // state read below happens during composition, so a change to any of those values recomposes
    // this body.
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Brings maxWidth and the BoxScope align modifier into scope for the children below.
        with(boxScope) {
            // Layout switch: 600.dp or more takes the wide branch, which drops the bottom inset
            // and passes true to AppTabLayout.
            val wide = maxWidth >= 600.dp
            // Only built here, not run. It is handed to AppTabLayout as its last argument, so the
            // router is composed wherever that layout places it. Each run creates a fresh
            // AppScreenRouter over the same holders.
            val content: @Composable () -> Unit = {
                AppScreenRouter(scope, repo, settings, practiceNav, aiClient, draft, cloudApi, cipher, authStore, settingsStore, requestAiAction, doCheckin, currentQuestion, reviewSummary, inReviewSession, reviewEpoch, reviewPlanned, reviewCorrect, reviewWrong, reviewMasteredAtStart, autoFollowUp, sameTopicSource, sameTopicExam, homeworkExam, homeworkLearn, homeworkLearnIndex, examHistoryDetail, aiPaperExam, subScreen, selected, practiceEpoch, auth, pointsBalance, pointsTick, showAuth, autoGenerate, guideTip, homeworkEpoch, aiPaperEpoch, assistantEpoch, openHomework, homeworkBrowse, tourStep, autoExamPicker, checkedToday, checkinReward, checkinTip, aiConfig).invoke()
            }
            // Passed to AppTabLayout. It stays null until a rect is stored there, and until
            // then the inset below is 0.dp.
            val navRect = remember { mutableStateOf<Rect?>(null) }
            // Turns the rect's pixel height into dp. For example, a 168 px nav rect at density 2.0
            // gives an 84.dp inset.
            val density = LocalDensity.current
            // Bottom inset: height of the measured navigation rect on narrow layouts, none on wide ones.
            val bottomInset = if (wide) 0.dp else navRect.value?.let { with(density) { it.height.toDp() } } ?: 0.dp
            // Reading tourStep here ties this composition to it. Null means no tour is active and
            // no bar is drawn.
            val current = tourStep.value
            if (current != null) {
                // Keyed on current because the lambda captures the step number. Without that key,
                // a remembered lambda would keep running with the first step it saw.
                val next: () -> Unit = remember(current, scope, repo) {
                    {
                        // TourBar is told there are 3 steps, so step 3 is the last one. From step
                        // 2, next runs runTourStep with 3; from step 3, it clears tourStep and the
                        // bar disappears.
                        if (current >= 3) {
                            tourStep.value = null
                        } else {
                            // The step to show is passed as current + 1, together with the
                            // navigation and session holders that the step may reset or set.
                            runTourStep(scope, autoGenerate, guideTip, practiceNav, selected, practiceEpoch, reviewEpoch, homeworkEpoch, aiPaperEpoch, assistantEpoch, subScreen, currentQuestion, inReviewSession, reviewPlanned, reviewCorrect, reviewWrong, reviewMasteredAtStart, examHistoryDetail, sameTopicSource, sameTopicExam, openHomework, homeworkBrowse, homeworkExam, homeworkLearn, homeworkLearnIndex, tourStep, repo, draft, autoFollowUp, current + 1)
                        }
                    }
                }
                // Needs no key: it only writes the tourStep holder, which never changes for this
                // instance.
                val dismiss: () -> Unit = remember { { tourStep.value = null } }
                // zIndex 2f draws the bar above the draft host and badge, even though it is
                // declared before them. The bottom padding adds the inset, so an 84.dp nav bar
                // gives 96.dp and the bar sits above the navigation.
                TourBar(current, 3, next, dismiss, Modifier.zIndex(2f).align(Alignment.BottomCenter).padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 12.dp + bottomInset))
            }
            // Gets the same inset as the tour bar, so whatever the draft host places at the bottom
            // also clears the narrow-layout navigation.
            DraftHost(draft, bottomInset) {
                // The tab layout is run inside the draft host's content. It receives the wide
                // flag, the navRect holder and the content lambda built above.
                AppTabLayout(wide, navRect, tabs, selected, practiceNav, practiceEpoch, reviewEpoch, homeworkEpoch, aiPaperEpoch, assistantEpoch, subScreen, currentQuestion, inReviewSession, reviewPlanned, reviewCorrect, reviewWrong, reviewMasteredAtStart, examHistoryDetail, sameTopicSource, sameTopicExam, openHomework, homeworkBrowse, homeworkExam, homeworkLearn, homeworkLearnIndex, content).invoke()
            }
            // The outer padding comes before clip and background, so it works as a margin outside
            // the tinted pill, while the inner padding spaces the text within it. Declared after
            // DraftHost, it draws above the screen content at the default zIndex.
            Box(contentAlignment = Alignment.TopStart, modifier = Modifier.align(Alignment.TopEnd).padding(start = 0.dp, top = 6.dp, end = 12.dp, bottom = 0.dp).clip(RoundedCornerShape(6.dp)).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 3.dp)) {
                // Fixed label drawn at 90% of the primary colour, over the 14% primary tint behind
                // it.
                Text(text = "sample_author", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.9f))
            }
        }
    }
}
