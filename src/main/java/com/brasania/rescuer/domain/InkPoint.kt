/*
 * Serializable ink sample with position and pressure, defaulting to 1.
 */
package com.brasania.rescuer.domain

import kotlinx.serialization.Serializable

@Serializable
data class InkPoint(val x: Float, val y: Float, val pressure: Float = 1f)
