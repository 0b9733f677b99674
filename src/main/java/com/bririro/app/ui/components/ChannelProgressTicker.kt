/*
 * Gives all collectors one shared clock whose loop runs in a private Default-dispatcher scope,
 * started and stopped by subscriber count.
 */
package com.bririro.app.ui.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * Shared 30-second ticker that publishes the current wall-clock time
 * through a single StateFlow.
 */
internal object ChannelProgressTicker {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * WhileSubscribed(30_000L) keeps the loop alive 30 s past the last collector; a restart emits
     * at once, replacing the held value.
     */
    val nowMs: StateFlow<Long> = flow {
        while (true) {
            emit(System.currentTimeMillis())
            delay(30_000L)
        }
    }.stateIn(scope, SharingStarted.WhileSubscribed(30_000L), System.currentTimeMillis())
}
