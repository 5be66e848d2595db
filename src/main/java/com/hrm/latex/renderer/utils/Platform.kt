package com.hrm.latex.renderer.utils

/**
 * Checks if the current platform is a mobile platform (Android or iOS).
 *
 * @return true for Android and iOS platforms, false for other platforms
 */
internal fun isMobilePlatform(): Boolean {
    // Every other PlatformType, including JVM, JS and WASM, counts as non-mobile.
    return when (currentPlatform) {
        PlatformType.ANDROID, PlatformType.IOS -> true
        else -> false
    }
}
