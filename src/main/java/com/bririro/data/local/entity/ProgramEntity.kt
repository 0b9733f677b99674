/*
 * Room row for one programme of a provider channel's own guide, keyed by channel id string and
 * start time.
 */
package com.bririro.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** The provider's own guide; XMLTV sources go to epg_programmes. */
@Entity(tableName = "programs", indices = [Index("providerId", "channelId", "startTime")])
data class ProgramEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val providerId: Long,
    val channelId: String,
    val title: String,
    val startTime: Long,
    val endTime: Long,
)

/**
 * Only another name for ProgramEntity, used by the mappers.
 */
typealias ProgramBrowseEntity = ProgramEntity
