/*
 * Shows a guide page listing the three tour steps, plus the bar that walks the user through one of
 * them. Both read TOUR_STEPS. The page hands a step's 1-based number to onAction, and TourBar
 * turns a step number back into that step's title and text. Moving on or quitting is left to the
 * caller through next and dismiss.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton

/** The guided tour's three steps, in the order runTourStep numbers them (1-based). */
private val TOUR_STEPS = listOf(
    "AI 出题" to "选几个知识点，让 AI 出几道题。",
    "草稿演算" to "打开一道题，在草稿纸上把推导写一遍。",
    "追问 AI" to "对解答里看不懂的一步，直接追问 AI。",
)

/** The guide page: each step starts the tour there; [tip] is the tour's last message, if any. */
@Composable
fun GuideScreen(onAction: (Int) -> Unit, onSettings: () -> Unit, onDone: () -> Unit, tip: String?) {
    // The page scrolls so every card and both bottom buttons stay reachable on short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenTitle("新手引导")
        // A null or blank tip shows nothing.
        if (!tip.isNullOrBlank()) Text(tip, color = MaterialTheme.colorScheme.primary)
        TOUR_STEPS.forEachIndexed { i, (title, body) ->
            BrutalCard {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("第 ${i + 1} 步：$title", style = MaterialTheme.typography.titleMedium)
                    Text(body, style = MaterialTheme.typography.bodySmall)
                    // This passes i + 1, so the first card starts step 1.
                    BrutalButton(onClick = { onAction(i + 1) }) { Text("带我试试") }
                }
            }
        }
        // Settings and done only call back; this page keeps no state of its own.
        BrutalOutlinedButton(onClick = onSettings, modifier = Modifier.fillMaxWidth()) { Text("去设置") }
        BrutalButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("我知道了") }
    }
}

/** The bar shown while a tour step runs: what to do now, then next (done on the last) or skip. */
@Composable
fun TourBar(step: Int, total: Int, next: () -> Unit, dismiss: () -> Unit, modifier: Modifier = Modifier) {
    // Step numbers outside 1..3 are clamped to the nearest step rather than failing: step 0 shows
    // the first step, and step 5 gives index 4, which is cut to 2, the third step.
    val (title, body) = TOUR_STEPS[(step - 1).coerceIn(0, TOUR_STEPS.size - 1)]
    Surface(modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primaryContainer,
        shape = MaterialTheme.shapes.medium, shadowElevation = 4.dp) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Step and total are shown as passed, unclamped, and total comes from the caller,
                // not from TOUR_STEPS.
                Text("引导 $step/$total：$title", style = MaterialTheme.typography.titleSmall)
                Text(body, style = MaterialTheme.typography.bodySmall)
            }
            // Drawn in the bar's own content colour: the theme's primary is also its surface.
            val onBar = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onPrimaryContainer)
            TextButton(onClick = dismiss, colors = onBar) { Text("跳过") }
            // Both labels call next; once step reaches total, the button reads 完成 instead of 下一步.
            TextButton(onClick = next, colors = onBar) { Text(if (step >= total) "完成" else "下一步") }
        }
    }
}
