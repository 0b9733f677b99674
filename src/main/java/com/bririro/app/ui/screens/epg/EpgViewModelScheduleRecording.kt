/*
 * Schedules a live recording for a guide program and reflects the outcome in the EPG UI state.
 * Success posts a status message. An error whose text mentions conflicts triggers a lookup of
 * overlapping recordings for the same provider. If any are found, the UI state gets conflict info
 * that carries a ready-built request for later resubmission. Any other error, or a conflict error
 * with no overlaps found, falls back to a status message.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Program
import com.bririro.domain.model.RecordingRecurrence
import com.bririro.domain.model.RecordingRequest
import com.bririro.domain.model.Result
import com.bririro.domain.usecase.ScheduleRecordingCommand
import kotlinx.coroutines.flow.update

internal suspend fun EpgViewModel.scheduleRecordingFromGuide(
    channel: Channel,
    program: Program,
    recurrence: RecordingRecurrence
) {
    when (
        val result = scheduleRecording(
            ScheduleRecordingCommand(
                contentType = ContentType.LIVE,
                providerId = channel.providerId,
                channel = channel,
                streamUrl = channel.streamUrl,
                program = program,
                null,
                recurrence = recurrence
            )
        )
    ) {
        is Result.Success -> _uiState.update { it.copy(statusMessage = "Recording scheduled: ${program.title}") }
        is Result.Error -> {
            val errorMsg = result.message.orEmpty()
            // Conflicts are recognised only by a case-insensitive substring match on the error
            // text, so the message wording decides which branch runs.
            if (errorMsg.contains("conflicts", ignoreCase = true)) {
                val now = System.currentTimeMillis()
                // A program already under way is clipped to start now: a start of 10:00 with now
                // at 10:15 gives 10:15, and a future start is kept as is.
                val effectiveStart = maxOf(now, program.startTime)
                val conflicts = recordingManager.getConflictingRecordings(effectiveStart, program.endTime, channel.providerId)
                if (conflicts.isNotEmpty()) {
                    _uiState.update {
                        it.copy(
                            recordingConflictInfo = RecordingConflictInfo(
                                conflictingRecordings = conflicts,
                                pendingRequest = RecordingRequest(
                                    providerId = channel.providerId,
                                    channelId = channel.id,
                                    channelName = channel.name,
                                    streamUrl = channel.streamUrl,
                                    startTimeMs = effectiveStart,
                                    endTimeMs = program.endTime,
                                    programTitle = program.title,
                                    recurrence = recurrence
                                ),
                                pendingProgramTitle = program.title ?: channel.name
                            )
                        )
                    }
                } else {
                    // No overlaps were found, so the error text is shown, or a generic message if
                    // the text is blank.
                    _uiState.update { it.copy(statusMessage = errorMsg.ifBlank { "Failed to schedule recording" }) }
                }
            } else {
                _uiState.update { it.copy(statusMessage = errorMsg.ifBlank { "Failed to schedule recording" }) }
            }
        }
        else -> Unit
    }
}
