package com.bririro.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.bririro.domain.model.RecordingRecurrence
import com.bririro.domain.model.RecordingStatus

/** A recording to make, being made or made; [outputPath] is set once capture starts. */
@Entity(tableName = "recording_schedules")
data class RecordingScheduleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val providerId: Long,
    val channelId: Long,
    val channelName: String,
    val streamUrl: String,
    val programTitle: String,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val recurrence: RecordingRecurrence = RecordingRecurrence.NONE,
    val status: RecordingStatus = RecordingStatus.SCHEDULED,
    val outputPath: String? = null,
    val errorMessage: String? = null,
)

/** The folder recordings are written to; one row. */
@Entity(tableName = "recording_storage")
data class RecordingStorageEntity(
    @PrimaryKey val id: Long = 0L,
    val directoryPath: String,
)
