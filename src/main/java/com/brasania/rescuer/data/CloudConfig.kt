package com.brasania.rescuer.data

object CloudConfig {
    /**
     * No trailing slash, so appended paths must start with their own slash.
     */
    const val BASE_URL = "https://api.cloud.example"
}
