package com.brasania.rescuer.ui.screens

import java.util.Collections

/**
 * Tracks every live [DraftController] so that all of them can be flushed at once.
 */
object DraftRegistry {
    /**
     * A synchronized set, because controllers may register, unregister and be flushed from
     * different threads.
     */
    private val controllers: MutableSet<DraftController> = Collections.synchronizedSet(mutableSetOf())

    fun register(c: DraftController) {
        controllers.add(c)
    }

    fun unregister(c: DraftController) {
        controllers.remove(c)
    }

    /** Force a synchronous flush on every registered Draft, ignoring failures. */
    fun flushAll() {
        // Snapshot under the set's lock so concurrent register/unregister doesn't throw.
        val snapshot = synchronized(controllers) { controllers.toList() }
        // Each flush is isolated, so one failing controller does not stop the rest from flushing.
        for (c in snapshot) runCatching { c.flushBlocking() }
    }

    /** Test-only helper. */
    internal fun sizeForTest(): Int = synchronized(controllers) { controllers.size }

    /** Test-only helper to clean up between tests. */
    internal fun clearForTest() {
        synchronized(controllers) { controllers.clear() }
    }
}
