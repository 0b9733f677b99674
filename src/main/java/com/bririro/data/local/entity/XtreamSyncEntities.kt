package com.bririro.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Background catalog indexing of one provider section ([section] = a ContentType name). */
@Entity(tableName = "xtream_index_jobs", primaryKeys = ["providerId", "section"])
data class XtreamIndexJobEntity(
    val providerId: Long,
    val section: String,
    val state: String,
    val nextRunAt: Long = 0L,
    val finishedAt: Long? = null,
    val errorMessage: String? = null,
)

/** How far the first live catalog load of a provider got (STARTING … COMPLETED, FAILED). */
@Entity(tableName = "xtream_live_onboarding")
data class XtreamLiveOnboardingStateEntity(
    @PrimaryKey val providerId: Long,
    val phase: String,
)
