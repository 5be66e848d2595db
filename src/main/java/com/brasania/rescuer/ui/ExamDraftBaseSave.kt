/*
 * A suspend wrapper that passes the draft base, which may be null, on to the settings store.
 */
package com.brasania.rescuer.ui

import com.brasania.rescuer.settings.SettingsStore

/** 保存模拟考试草稿的 base 值。 */
suspend fun saveExamDraftBase(settingsStore: SettingsStore, draftBase: String?) {
    settingsStore.saveExamDraftBase(draftBase)
}
