/*
 * Exposes a plain refresh callback as a suspend call, discarding its Int result.
 */
package com.brasania.rescuer.ui.screens

class SuspendingRefresh(
    private val refresh: () -> Int
) {
    suspend operator fun invoke() { refresh() }
}
