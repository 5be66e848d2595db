/*
 * Hides the quota notice by clearing its flag, the reverse of watchQuotaExhausted raising it.
 */
package com.brasania.rescuer.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun QuotaNoticeDismissButton(showQuotaNotice: MutableState<Boolean>) {
    TextButton({ showQuotaNotice.value = false }) { Text("知道了") }
}
