/*
 * Shows a check-in card with the streak count, a button for today, seven day squares and a dialog
 * for making up missed days. CheckInCard works out today's day value, the seven-day window and the
 * missed days from checkInDays on each composition, then passes them to CheckInCardContent to
 * draw. The dialog's open flag is held in CheckInCard and passed down as a MutableState: the
 * content's button sets it, and a pick or a dismiss clears it. The card only displays the
 * checkInDays it is given and leaves recording a check-in to the caller's callbacks.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.domain.Streak
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton
import com.brasania.rescuer.ui.theme.BrutalText

/**
 * 连续打卡卡片：
 * - 最近 7 天日历方块：已打卡亮/未打卡暗
 * - 可对最近 7 天内未打卡的日子补打卡
 */
@Composable
fun CheckInCard(
    streakDays: Int,
    checkInDays: Set<Long>,
    onCheckInToday: () -> Unit,
    onMakeUp: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clock is read on every composition, so the window moves to the next day only when the
    // card recomposes. Every day value below is compared in the unit that Streak.normalizeDay
    // returns.
    val todayStart = Streak.normalizeDay(System.currentTimeMillis())
    // Membership is exact equality, so checkInDays must hold values normalized the same way.
    val todayChecked = todayStart in checkInDays
    // 最近 7 天（6 天前 … 今天）
    val last7Days = remember(todayStart) {
        (6 downTo 0).map { todayStart - it }
    }
    // 可补打的候选：last7Days 中「还没打卡」且「不是今天」的
    val makeUpCandidates = last7Days.filter { it !in checkInDays && it < todayStart }
    // Remembered without a key, so the open flag survives recompositions but not the card leaving
    // the composition.
    val showMakeUpDialog = remember { mutableStateOf(false) }

    // Example with today's value T and checkInDays {T-6, T-1}: the window is T-6..T, the
    // candidates are T-5, T-4, T-3 and T-2, and today's button stays enabled.
    BrutalCard(modifier = modifier.fillMaxWidth()) {
        CheckInCardContent(
            makeUpCandidates = makeUpCandidates,
            checkInDays = checkInDays,
            onCheckInToday = onCheckInToday,
            todayChecked = todayChecked,
            streakDays = streakDays,
            last7Days = last7Days,
            todayStart = todayStart,
            showMakeUpDialog = showMakeUpDialog,
        )
    }

    // The dialog shares makeUpCandidates with the card. If the caller then adds a picked day to
    // checkInDays, that day drops out of the list on the next composition.
    if (showMakeUpDialog.value) {
        // A pick reports the day first and then closes the dialog. A dismiss closes it without
        // reporting anything.
        MakeUpDialog(
            candidates = makeUpCandidates,
            onPick = { day ->
                onMakeUp(day)
                showMakeUpDialog.value = false
            },
            onDismiss = { showMakeUpDialog.value = false },
        )
    }
}

/**
 * Streak and today's button, the 7-day row (oldest first, today last), and the make-up button
 * while a missed day is left.
 */
@Composable
private fun CheckInCardContent(
    makeUpCandidates: List<Long>,
    checkInDays: Set<Long>,
    onCheckInToday: () -> Unit,
    todayChecked: Boolean,
    streakDays: Int,
    last7Days: List<Long>,
    todayStart: Long,
    showMakeUpDialog: MutableState<Boolean>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { BrutalText("连续打卡 $streakDays 天", fontSize = 15) }
            // Disabled once today is in checkInDays, so this button cannot call onCheckInToday
            // twice for the same day.
            BrutalButton(onClick = onCheckInToday, enabled = !todayChecked) { CheckedTodayLabel(todayChecked) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Today's square is labelled 今 instead of its weekday.
            last7Days.forEach { day ->
                DayCell(
                    label = if (day == todayStart) "今" else Streak.weekdayLabel(day),
                    checkedIn = day in checkInDays,
                    isToday = day == todayStart,
                )
            }
        }
        // Hidden when every past day in the window is checked in, so the dialog never opens with
        // an empty list.
        if (makeUpCandidates.isNotEmpty()) {
            BrutalOutlinedButton(onClick = { showMakeUpDialog.value = true }) { MakeUpButtonLabel(makeUpCandidates) }
        }
    }
}

/** A day to make up, e.g. "5月27日 周二". */
@Composable
private fun MakeUpDayLabel(day: Long) {
    Text("${Streak.dateLabel(day)} 周${Streak.weekdayLabel(day)}")
}

/**
 * Lists the candidates as buttons, newest first, and each button calls onPick with its day. The
 * close button and dismissing from outside both call onDismiss.
 */
@Composable
private fun MakeUpDialog(
    candidates: List<Long>,
    onPick: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("补打卡") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "选择要补打卡的日期（只保留最近 7 天）：",
                    style = MaterialTheme.typography.bodySmall,
                )
                // 候选已经是从早到晚的，显示反序（最近的在上面）
                candidates.reversed().forEach { day ->
                    TextButton(
                        onClick = { onPick(day) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        MakeUpDayLabel(day)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
    )
}

/**
 * Draws one day square with its label beneath it. A checked day is filled with the primary colour,
 * an unchecked today gets a 2dp primary outline, and any other day gets a 1dp outline-colour
 * border.
 */
@Composable
private fun DayCell(
    label: String,
    checkedIn: Boolean,
    isToday: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(8.dp))
                .then(
                    when {
                        // checkedIn is tested first, so a checked-in today is filled and loses its
                        // outline. Its bold label still marks it as today.
                        checkedIn -> Modifier.background(MaterialTheme.colorScheme.primary)
                        isToday -> Modifier.border(
                            2.dp,
                            MaterialTheme.colorScheme.primary,
                            RoundedCornerShape(8.dp),
                        )
                        else -> Modifier.border(
                            1.dp,
                            MaterialTheme.colorScheme.outline,
                            RoundedCornerShape(8.dp),
                        )
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Unchecked squares show an empty string and no mark.
            Text(
                text = if (checkedIn) "✓" else "",
                color = if (checkedIn) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}
