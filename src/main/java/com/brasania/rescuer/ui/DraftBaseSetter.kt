/*
 * Forwards the base key unchanged to the draft controller's setBase.
 */
package com.brasania.rescuer.ui

import com.brasania.rescuer.ui.screens.DraftController

internal suspend fun setDraftBaseKey(draft: DraftController, draftBaseKey: String) {
    draft.setBase(draftBaseKey)
}
