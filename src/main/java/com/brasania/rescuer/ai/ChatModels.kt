/*
 * Shorthand builders for content parts, messages and image data URLs.
 */
package com.brasania.rescuer.ai

object ChatModels {
    fun text(t: String) = ContentPart("text", t)
    fun imageBase64(dataUrl: String) = ContentPart("image_url", image_url = ImageUrlObj(dataUrl))
    fun msg(role: String, parts: List<ContentPart>) = ChatMessage(role, parts)
    /**
     * For example, image/png and abc yield data:image/png;base64,abc.
     */
    fun base64DataUrl(mime: String, base64: String) = "data:$mime;base64,$base64"
}
