package com.brasania.rescuer.ai

import kotlinx.serialization.Serializable

/** The `image_url` object of an image part; [url] is usually a `data:<mime>;base64,…` URL. */
@Serializable
data class ImageUrlObj(val url: String)
