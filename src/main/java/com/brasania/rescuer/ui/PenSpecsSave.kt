/*
 * Copies the current shared settings with the pen and highlighter colors and widths replaced, then
 * saves the result.
 */
package com.brasania.rescuer.ui

import com.brasania.rescuer.domain.PenSpec
import com.brasania.rescuer.settings.SettingsHub
import com.brasania.rescuer.settings.SettingsStore

/** 把画笔与荧光笔的颜色、粗细写回设置存储。 */
suspend fun savePenSpecs(settingsStore: SettingsStore, pen: PenSpec, highlight: PenSpec) {
  // Copying from SettingsHub.value keeps every other setting as it is at call time.
  val settings = SettingsHub.value.copy(penColorArgb = pen.colorArgb, penWidthDp = pen.widthDp, highlightColorArgb = highlight.colorArgb, highlightWidthDp = highlight.widthDp)
  settingsStore.saveSettings(settings)
}
