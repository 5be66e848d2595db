/*
 * Provides an `ActivityResultRegistry` whose launch dispatches RESULT_OK at once with an Intent
 * carrying `picked`, whatever contract is used. Launchers inside `content` therefore complete
 * without an activity or a real file picker.
 */
package com.brasania.rescuer.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat

/** Answers every launched picker (create / open document) at once with [picked]. */
@Composable
fun PickerHost(picked: Uri, content: @Composable () -> Unit) {
    val owner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // The request code routes the result back to its launcher, and the contract turns the
            // Intent into its output, such as the URI for document contracts.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(picked))
            }
        }
    }
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner, content = content)
}
