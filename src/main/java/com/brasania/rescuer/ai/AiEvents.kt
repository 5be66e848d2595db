package com.brasania.rescuer.ai

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * App-wide hook for AI failure modes that need a global response
 * (an invalid API key, an exhausted quota). Replay = 0 — these are
 * point-in-time events, not state. The small extra buffer lets
 * tryEmit succeed without suspending while collectors catch up.
 */
object AiEvents {
    private val _unauthorized = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val unauthorized: SharedFlow<Unit> = _unauthorized.asSharedFlow()

    private val _quotaExhausted = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val quotaExhausted: SharedFlow<Unit> = _quotaExhausted.asSharedFlow()

    fun notifyUnauthorized() {
        // The result is ignored: with no collector the event is discarded, and if four are already
        // buffered for a slow collector, this one is dropped.
        _unauthorized.tryEmit(Unit)
    }

    fun notifyQuotaExhausted() {
        _quotaExhausted.tryEmit(Unit)
    }
}
