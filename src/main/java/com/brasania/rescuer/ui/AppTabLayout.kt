package com.brasania.rescuer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasania.rescuer.data.model.ExamRecord
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.ui.screens.PracticeNavState

/**
 * Composable host that holds every piece of navigation state and picks the layout by isPad. It
 * lays out the tab bar and the content area and passes tab clicks to resetTabToHome. Invoking it
 * renders the whole screen.
 */
internal class AppTabLayout(
    private val isPad: Boolean,
    private val navBounds: MutableState<Rect?>,
    private val tabs: List<Tab>,
    private val selected: MutableIntState,
    private val practiceNav: PracticeNavState,
    private val practiceEpoch: MutableIntState,
    private val reviewEpoch: MutableIntState,
    private val homeworkEpoch: MutableIntState,
    private val aiPaperEpoch: MutableIntState,
    private val assistantEpoch: MutableIntState,
    private val subScreen: MutableState<String?>,
    private val currentQuestion: MutableState<Question?>,
    private val inReviewSession: MutableState<Boolean>,
    private val reviewPlanned: MutableIntState,
    private val reviewCorrect: MutableIntState,
    private val reviewWrong: MutableIntState,
    private val reviewMasteredAtStart: MutableIntState,
    private val examHistoryDetail: MutableState<ExamRecord?>,
    private val sameTopicSource: MutableState<Question?>,
    private val sameTopicExam: MutableState<List<Question>?>,
    private val openHomework: MutableState<Homework?>,
    private val homeworkBrowse: MutableState<Boolean>,
    private val homeworkExam: MutableState<List<Question>?>,
    private val homeworkLearn: MutableState<List<Question>?>,
    private val homeworkLearnIndex: MutableIntState,
    private val content: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (isPad) {
            // 平板：左侧抽屉 + 右侧内容区（居中最大宽度）
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // onGloballyPositioned comes before padding, so navBounds gets the full 200dp
                // column in root coordinates, padding included. The phone layout writes the same
                // navBounds state through MorandiNavBar, so only the branch on screen updates it.
                Column(
                    modifier = Modifier
                        .width(200.dp)
                        .fillMaxHeight()
                        .onGloballyPositioned { coords ->
                            navBounds.value = coords.boundsInRoot()
                        }
                        .padding(horizontal = 12.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "高数拯救者",
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(start = 16.dp, bottom = 10.dp),
                    )
                    // A tab is highlighted only when selected.intValue equals its list position.
                    // If the selected value is outside 0 until tabs.size, no tab is highlighted.
                    tabs.forEachIndexed { index, tab ->
                        val isSelected = selected.intValue == index
                        // The clip comes before background and clickable, so both the highlight
                        // and the press ripple stay inside the rounded shape. The padding comes
                        // after clickable, so the touch target includes the 16dp/14dp inset.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (isSelected) MaterialTheme.colorScheme.primaryContainer
                                    else Color.Transparent,
                                )
                                .clickable {
                                    // This call must pass the same state objects as the onSelect
                                    // call in the phone branch. If a state is added to one call
                                    // and not the other, switching tabs resets different things on
                                    // tablet and on phone.
                                    resetTabToHome(
                                        practiceNav = practiceNav,
                                        selected = selected,
                                        practiceEpoch = practiceEpoch,
                                        reviewEpoch = reviewEpoch,
                                        homeworkEpoch = homeworkEpoch,
                                        aiPaperEpoch = aiPaperEpoch,
                                        assistantEpoch = assistantEpoch,
                                        subScreen = subScreen,
                                        currentQuestion = currentQuestion,
                                        inReviewSession = inReviewSession,
                                        reviewPlanned = reviewPlanned,
                                        reviewCorrect = reviewCorrect,
                                        reviewWrong = reviewWrong,
                                        reviewMasteredAtStart = reviewMasteredAtStart,
                                        examHistoryDetail = examHistoryDetail,
                                        sameTopicSource = sameTopicSource,
                                        sameTopicExam = sameTopicExam,
                                        openHomework = openHomework,
                                        homeworkBrowse = homeworkBrowse,
                                        homeworkExam = homeworkExam,
                                        homeworkLearn = homeworkLearn,
                                        homeworkLearnIndex = homeworkLearnIndex,
                                        targetIndex = index,
                                    )
                                }
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(tab.emoji, fontSize = 20.sp)
                            Spacer(Modifier.width(12.dp))
                            Text(
                                tab.title,
                                color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
                                else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                }
                // weight(1f) gives this box all the row width left after the fixed 200dp drawer.
                Box(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // On wide screens the content is capped at 960dp and centred. For example, a
                    // 1400dp row leaves 1200dp here, which puts 120dp of empty space on each side.
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .fillMaxHeight()
                            .widthIn(max = 960.dp),
                    ) {
                        content()
                    }
                }
            }
        } else {
            // On phones, navigation moves to a bottom bar that uses the same tabs, selected index
            // and reset logic as the tablet drawer.
            Scaffold(
                bottomBar = {
                    MorandiNavBar(
                        tabs = tabs,
                        selected = selected.intValue,
                        onSelect = { index ->
                            resetTabToHome(
                                practiceNav = practiceNav,
                                selected = selected,
                                practiceEpoch = practiceEpoch,
                                reviewEpoch = reviewEpoch,
                                homeworkEpoch = homeworkEpoch,
                                aiPaperEpoch = aiPaperEpoch,
                                assistantEpoch = assistantEpoch,
                                subScreen = subScreen,
                                currentQuestion = currentQuestion,
                                inReviewSession = inReviewSession,
                                reviewPlanned = reviewPlanned,
                                reviewCorrect = reviewCorrect,
                                reviewWrong = reviewWrong,
                                reviewMasteredAtStart = reviewMasteredAtStart,
                                examHistoryDetail = examHistoryDetail,
                                sameTopicSource = sameTopicSource,
                                sameTopicExam = sameTopicExam,
                                openHomework = openHomework,
                                homeworkBrowse = homeworkBrowse,
                                homeworkExam = homeworkExam,
                                homeworkLearn = homeworkLearn,
                                homeworkLearnIndex = homeworkLearnIndex,
                                targetIndex = index,
                            )
                        },
                        onBoundsMeasured = { bounds: Rect -> navBounds.value = bounds },
                    )
                },
                content = { padding ->
                    Box(modifier = Modifier.padding(padding).fillMaxSize()) {
                        // The Scaffold's padding is applied before the content, so the bottom
                        // navigation bar does not cover the content.
                        content()
                    }
                },
            )
        }
    }
}
