/*
 * Reads pen and highlight colour and width from the current settings and hands both PenSpecs to
 * the draft.
 */
package com.brasania.rescuer.ui

import androidx.compose.runtime.State
import com.brasania.rescuer.domain.PenSpec
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.ui.screens.DraftController

internal suspend fun applyPenSpecsToDraft(
    draft: DraftController,
    settings: State<AppSettings>,
) {
    // The pen spec comes first and the highlight spec second.
    draft.applyPenSpecs(
        PenSpec(settings.value.penColorArgb, settings.value.penWidthDp),
        PenSpec(settings.value.highlightColorArgb, settings.value.highlightWidthDp),
    )
}
