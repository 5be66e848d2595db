package com.brasania.rescuer.data

/**
 * Where the cloud account service and the hosted AI proxy live. On a phone these are the addresses
 * below; where the JVM system property `rescuer.cloud.baseUrl` is set (runs and tests on this
 * machine), both point at that address instead, e.g. the local stand-in server.
 */
object CloudConfig {
    private val local: String? get() = System.getProperty("rescuer.cloud.baseUrl")

    /**
     * No trailing slash, so appended paths must start with their own slash.
     */
    val BASE_URL: String get() = local ?: "https://api.rescuer-cloud.example"

    /** Base of the hosted OpenAI-compatible API ({AI_PROXY_URL}/chat/completions). */
    val AI_PROXY_URL: String get() = local ?: "https://api.proxy.example"
}
