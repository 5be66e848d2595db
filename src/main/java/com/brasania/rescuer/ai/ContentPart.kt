package com.brasania.rescuer.ai

import kotlinx.serialization.Serializable

/**
 * One part of a chat message: `{"type":"text","text":…}` or `{"type":"image_url","image_url":{"url":…}}`.
 * The field names are the wire names.
 */
@Serializable
data class ContentPart(
    val type: String,
    val text: String? = null,
    val image_url: ImageUrlObj? = null,
)
