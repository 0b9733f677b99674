package com.bririro.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** An XMLTV source that providers can be assigned to. */
@Entity(tableName = "epg_sources")
data class EpgSourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val url: String,
)

@Entity(
    tableName = "provider_epg_sources",
    indices = [Index("providerId", "epgSourceId", unique = true)],
)
data class ProviderEpgSourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val providerId: Long,
    val epgSourceId: Long,
    /** Lower comes first. */
    val priority: Int = 0,
    val enabled: Boolean = true,
)

@Entity(tableName = "epg_channels", indices = [Index("sourceId", "xmltvChannelId")])
data class EpgChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val sourceId: Long,
    val xmltvChannelId: String,
)

@Entity(tableName = "epg_programmes", indices = [Index("sourceId", "xmltvChannelId", "startTime")])
data class EpgProgrammeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val sourceId: Long,
    val xmltvChannelId: String,
    val title: String,
    val startTime: Long,
    val endTime: Long,
)

/**
 * Where a channel's guide comes from: [sourceType] "EXTERNAL" reads [xmltvChannelId] of XMLTV
 * source [epgSourceId], "PROVIDER" reads the provider's own programmes under [xmltvChannelId].
 * A [isManual] row is the user's choice and outlives the syncs that write the others.
 */
@Entity(tableName = "channel_epg_mappings", primaryKeys = ["providerId", "providerChannelId"])
data class ChannelEpgMappingEntity(
    val providerId: Long,
    val providerChannelId: Long,
    val sourceType: String,
    val epgSourceId: Long? = null,
    val xmltvChannelId: String? = null,
    val isManual: Boolean = false,
)
