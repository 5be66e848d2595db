/*
 * Ends a DraftController's life when its disposable effect leaves composition: it flushes first,
 * then disposes.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class DraftHostDisposable(private val scope: DisposableEffectScope, private val controller: DraftController) :
    DisposableEffectResult {
    override fun dispose() {
        // runCatching keeps a failed flush from skipping dispose.
        runCatching { controller.flushBlocking() }
        controller.dispose()
    }
}
