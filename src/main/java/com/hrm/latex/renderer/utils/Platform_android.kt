package com.hrm.latex.renderer.utils

/**
 * Android platform type
 */
internal val currentPlatform: PlatformType
    get() = PlatformType.ANDROID
