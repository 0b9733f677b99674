/*
 * A request names the channel, stream, time window and recurrence to record. An item tracks one
 * recording through its status, with its output path and error message.
 */
package com.bririro.domain.model

enum class RecordingRecurrence { NONE, DAILY, WEEKLY }

enum class RecordingStatus { SCHEDULED, RECORDING, COMPLETED, FAILED, CANCELLED }

data class RecordingRequest(
    val providerId: Long,
    val channelId: Long,
    val channelName: String,
    val streamUrl: String,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val programTitle: String,
    val recurrence: RecordingRecurrence,
)

/**
 * id and providerId default to 0, and recurrence defaults to NONE; outputPath and errorMessage
 * stay null until set.
 */
data class RecordingItem(
    val channelId: Long,
    val status: RecordingStatus,
    val id: Long = 0L,
    val providerId: Long = 0L,
    val channelName: String = "",
    val programTitle: String = "",
    val startTimeMs: Long = 0L,
    val endTimeMs: Long = 0L,
    val recurrence: RecordingRecurrence = RecordingRecurrence.NONE,
    /** The recorded file, once capture has started. */
    val outputPath: String? = null,
    val errorMessage: String? = null,
)
