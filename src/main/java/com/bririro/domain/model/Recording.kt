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

data class RecordingItem(val channelId: Long, val status: RecordingStatus)
