/*
 * Turns a recording request from the UI into a padded RecordingRequest and hands it to the
 * recording manager, returning the manager's result. Each call reads the current padding
 * preferences once, at call time.
 */
package com.bririro.domain.usecase

import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.recording.RecordingManager
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Program
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.model.RecordingRecurrence
import com.bririro.domain.model.RecordingRequest
import com.bririro.domain.model.Result
import kotlinx.coroutines.flow.first

data class ScheduleRecordingCommand(
    val contentType: ContentType,
    val providerId: Long,
    val channel: Channel,
    val streamUrl: String,
    val program: Program,
    /** Replaces the programme's title as the recording's name. */
    val titleOverride: String?,
    val recurrence: RecordingRecurrence,
)

/** Records a programme with the padding chosen in Settings; a part already aired is not asked for. */
class ScheduleRecordingUseCase(
    private val recordingManager: RecordingManager,
    private val preferencesRepository: PreferencesRepository,
) {
    suspend operator fun invoke(command: ScheduleRecordingCommand): Result<RecordingItem> {
        // Preference minutes become milliseconds, so 2 minutes gives 120,000 ms.
        val before = preferencesRepository.recordingPaddingBeforeMinutes.first() * 60_000L
        val after = preferencesRepository.recordingPaddingAfterMinutes.first() * 60_000L
        // Example: a programme from 20:00 to 21:00 with 5 minutes of padding on each side, asked
        // for at 20:10, starts now rather than at 19:55 and ends at 21:05.
        return recordingManager.scheduleRecording(
            RecordingRequest(
                providerId = command.providerId,
                channelId = command.channel.id,
                channelName = command.channel.name,
                streamUrl = command.streamUrl,
                startTimeMs = maxOf(System.currentTimeMillis(), command.program.startTime - before),
                endTimeMs = command.program.endTime + after,
                programTitle = command.titleOverride ?: command.program.title,
                recurrence = command.recurrence,
            ),
        )
    }
}
