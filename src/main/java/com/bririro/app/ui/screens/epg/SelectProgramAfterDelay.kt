/*
 * Marks a channel and program as selected after a short wait.
 */
package com.bririro.app.ui.screens.epg

import androidx.compose.runtime.MutableState

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program

import kotlinx.coroutines.delay

internal suspend fun selectProgramAfterDelay(
    channel: Channel,
    program: Program,
    selectedProgram: MutableState<Pair<Channel, Program>?>
) {
    // If the coroutine is cancelled during this 350 ms wait, no selection is stored.
    delay(350)
    setSelectedProgram(selectedProgram, channel to program)
}
