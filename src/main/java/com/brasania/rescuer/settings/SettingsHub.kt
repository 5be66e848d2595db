package com.brasania.rescuer.settings

/**
 * The settings last read or saved through [SettingsStore.settings], for code that has no store at
 * hand (services, plain functions). Defaults until the store is first read.
 */
object SettingsHub {
    @Volatile
    var value: AppSettings = AppSettings()
        private set

    fun update(s: AppSettings) {
        value = s
    }
}
