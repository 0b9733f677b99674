/*
 * Toggles a program reminder by cancelling it when isScheduled is true and scheduling one
 * otherwise, then reloads the reminder state for that channel and program.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program

internal suspend fun EpgViewModel.toggleReminder(
    isScheduled: Boolean,
    providerId: Long,
    channelId: String,
    channel: Channel,
    program: Program
) {
    if (isScheduled) {
        // Cancellation is keyed by provider, channel id, program title and start time rather than
        // by the program object that scheduling receives.
        programReminderManager.cancelReminder(
            providerId = providerId,
            channelId = channelId,
            programTitle = program.title,
            programStartTimeMs = program.startTime
        )
    } else {
        programReminderManager.scheduleReminder(
            providerId = providerId,
            channelId = channelId,
            channelName = channel.name,
            program = program
        )
    }
    // Re-query the reminder state from the manager after the change.
    loadProgramReminderState(channel, program)
}
