/*
 * Lets a lifecycle observer be detached when a Compose disposable effect leaves composition.
 */
package com.brasania.rescuer.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 显式实现 [DisposableEffectResult]，给 [androidx.compose.runtime.DisposableEffectScope.onDispose] 用。 */
class ObserverDisposable(private val owner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    /**
     * Removes the observer from the lifecycle of the owner it was given.
     */
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
