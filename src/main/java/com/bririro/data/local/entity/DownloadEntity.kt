package com.bririro.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A movie saved to a file; [status] is one of the DOWNLOAD_STATUS_* values. */
@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val providerId: Long,
    val movieId: Long,
    val title: String,
    /** file:// or content:// URI of the saved file. */
    val fileUri: String = "",
    val status: String = DOWNLOAD_STATUS_PENDING,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val createdAt: Long = 0L,
)

const val DOWNLOAD_STATUS_PENDING = "PENDING"
const val DOWNLOAD_STATUS_DOWNLOADING = "DOWNLOADING"
const val DOWNLOAD_STATUS_COMPLETED = "COMPLETED"
const val DOWNLOAD_STATUS_FAILED = "FAILED"
