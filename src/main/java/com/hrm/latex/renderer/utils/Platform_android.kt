package com.hrm.latex.renderer.utils

/**
 * Android platform type
 */
internal actual val currentPlatform: PlatformType
    get() = PlatformType.ANDROID
