/*
 * Collects first-run choices in local remembered state: grade, goal, textbook key and an optional
 * AI key. It passes all four to onDone when the start button is pressed. Choices draws one row of
 * single-select chips for grade and goal, and the textbook row uses the same chip pattern with
 * keys shown through SeedData.label.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.seed.SeedData
import com.brasania.rescuer.ui.theme.BrutalButton

/**
 * First run: grade, exam level and textbook (whose syllabus seeds the bank), and an optional
 * DeepSeek key of one's own. [onDone] gets (grade, level, textbook key, AI key or "").
 */
@Composable
fun OnboardingScreen(onDone: (String, String, String, String) -> Unit) {
    // Each choice starts with its first option selected, so onDone always receives a grade, goal
    // and textbook; only aiKey can be empty.
    var grade by remember { mutableStateOf("大一") }
    var level by remember { mutableStateOf("期末") }
    // Holds the textbook key, not its label; the chips show SeedData.label(key).
    var textbook by remember { mutableStateOf("tongji") }
    var aiKey by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenTitle("欢迎使用高数拯救者")
        Text("先选一下年级、目标和教材，题库会按教材目录建好章节。", style = MaterialTheme.typography.bodySmall)
        Text("年级", style = MaterialTheme.typography.titleMedium)
        Choices(listOf("大一", "大二", "预科", "其他"), grade) { grade = it }
        Text("目标", style = MaterialTheme.typography.titleMedium)
        Choices(listOf("期末", "考研", "专升本"), level) { level = it }
        Text("教材", style = MaterialTheme.typography.titleMedium)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("tongji", "neu", "yuke").forEach { key ->
                FilterChip(textbook == key, onClick = { textbook = key }, label = { Text(SeedData.label(key)) })
            }
        }
        // Trimmed on every change, so the key passed on never has surrounding whitespace; an empty
        // string means no key of one's own.
        OutlinedTextField(aiKey, { aiKey = it.trim() }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("DeepSeek API Key（可不填，登录后用官方 AI）") })
        // The button is always enabled, because every value already has a default.
        BrutalButton(onClick = { onDone(grade, level, textbook, aiKey) }, modifier = Modifier.fillMaxWidth()) {
            Text("开始使用")
        }
    }
}

/**
 * Single choice by string equality: tapping a chip reports that option, and a selected value not
 * in options leaves every chip unselected.
 */
@Composable
private fun Choices(options: List<String>, selected: String, onPick: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { FilterChip(selected == it, onClick = { onPick(it) }, label = { Text(it) }) }
    }
}
