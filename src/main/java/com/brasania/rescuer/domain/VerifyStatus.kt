/*
 * Two-state marker whose values are CONFIRMED or SUSPECT.
 */
package com.brasania.rescuer.domain

enum class VerifyStatus { CONFIRMED, SUSPECT }
