package com.bririro.data.local.entity

import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "channels",
    indices = [Index("providerId", "categoryId"), Index("logicalGroupId")],
)
data class ChannelEntity(
    @PrimaryKey val id: Long,
    val providerId: Long,
    val streamId: Long = 0L,
    val name: String,
    val number: Int = 0,
    val categoryId: Long? = null,
    val streamUrl: String,
    val epgChannelId: String? = null,
    /** "" when the channel is not grouped with other variants. */
    val logicalGroupId: String = "",
    val isAdult: Boolean = false,
    val isUserProtected: Boolean = false,
    /** A separator row of a playlist, not a stream to watch. */
    val isDecorative: Boolean = false,
    val errorCount: Int = 0,
)

/** Full-text index of channel names, kept in step with [ChannelEntity] by Room's triggers. */
@Fts4(contentEntity = ChannelEntity::class)
@Entity(tableName = "channels_fts")
data class ChannelFtsEntity(val name: String)

typealias ChannelBrowseEntity = ChannelEntity

/** The columns a guide lookup needs to find a channel's programmes. */
data class ChannelGuideLookup(val id: Long, val epgChannelId: String?, val streamId: Long)
