package com.brasania.rescuer.data.model

import kotlinx.serialization.Serializable

/**
 * Missing createdAt when decoding takes the current epoch milliseconds at construction.
 */
@Serializable
data class Folder(
    val id: Long = 0,
    val name: String,
    val createdAt: Long = System.currentTimeMillis()
)
