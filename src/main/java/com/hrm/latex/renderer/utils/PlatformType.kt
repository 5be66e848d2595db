package com.hrm.latex.renderer.utils

/**
 * Platform types the renderer distinguishes
 */
internal enum class PlatformType {
    /**
     * isMobilePlatform treats only ANDROID and IOS as mobile.
     */
    ANDROID,
    IOS,
    JVM,      // Desktop
    JS,
    WASM
}
