/*
 * Pairs a Homework with its HomeworkProgress so one row value carries both.
 */
package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.domain.service.HomeworkProgress

internal data class HomeworkRow(
    val homework: Homework,
    val progress: HomeworkProgress
)
