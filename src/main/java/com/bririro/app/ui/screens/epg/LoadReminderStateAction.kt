/*
 * Suspending wrapper that has the view model load reminder state for one channel's program.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program

internal suspend fun loadReminderStateAction(
    viewModel: EpgViewModel,
    channel: Channel,
    program: Program
) {
    viewModel.loadProgramReminderState(channel, program)
}
