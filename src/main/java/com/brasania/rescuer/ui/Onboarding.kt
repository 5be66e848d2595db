package com.brasania.rescuer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.ai.AiProviders
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.seed.Seeder
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore

/** 保存 AI key/教材选择，必要时重建内置题库。 */
internal suspend fun completeOnboarding(
    key: String,
    settingsStore: SettingsStore,
    chosenTextbook: String,
    chosenFontSize: Int,
    settings: State<AppSettings>,
    repo: Repository,
    subScreen: MutableState<String?>,
) {
    // A blank key leaves any saved AI config untouched.
    if (key.isNotBlank()) {
        // The fallback URL and model apply only when no preset is returned.
        val preset = AiProviders.preset("deepseek")
        settingsStore.saveAiConfig(
            AiConfig(
                "deepseek",
                preset?.baseUrl ?: "https://api.deepseek.com",
                preset?.model ?: "deepseek-flash",
                key,
                true
            )
        )
    }
    // Compare before saving, while settings still hold the old textbook; a rebuild failure keeps
    // the old textbook saved, so onboarding still completes and a later choice rebuilds again.
    val rebuilt = chosenTextbook == settings.value.textbook || runCatching { Seeder.rebuild(repo, chosenTextbook) }.isSuccess
    settingsStore.saveSettings(settings.value.copy(fontSize = chosenFontSize, textbook = if (rebuilt) chosenTextbook else settings.value.textbook, onboarded = true))
    subScreen.value = "guide"
}
