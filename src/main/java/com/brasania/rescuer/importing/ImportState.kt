/*
 * Holds import progress as Compose state in one shared object, so UI reading these values
 * recomposes when they change.
 */
package com.brasania.rescuer.importing

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 导入进行中状态。 */
object ImportState {
    var importing by mutableStateOf(false)
    var progress by mutableStateOf(0f)
    var message by mutableStateOf("")
}
