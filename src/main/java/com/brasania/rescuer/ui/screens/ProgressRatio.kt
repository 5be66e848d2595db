/*
 * Wraps a homework progress as a no-argument Float supplier that reads its ratio on every call.
 */
package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.domain.service.HomeworkProgress

internal class ProgressRatio(private val p: HomeworkProgress) : () -> Float {
    override fun invoke(): Float {
        return p.ratio
    }
}
