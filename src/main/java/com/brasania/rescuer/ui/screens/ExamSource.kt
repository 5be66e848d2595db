/*
 * Three enum constants that name how an exam is sourced; no behavior attached.
 */
package com.brasania.rescuer.ui.screens

enum class ExamSource { BY_TOPIC, RANDOM, AI }
