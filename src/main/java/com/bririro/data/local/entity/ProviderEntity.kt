/*
 * Room row for one configured provider. It holds how to reach the provider: server, account, box
 * MAC, and M3U and XMLTV URLs. It also records whether this is the active provider, its status and
 * last sync, and its own sync and source policies, which default to BACKGROUND or AUTO.
 */
package com.bririro.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.bririro.domain.model.ChannelLogoSourcePolicy
import com.bririro.domain.model.GuideSourcePolicy
import com.bririro.domain.model.ProviderEpgSyncMode
import com.bririro.domain.model.ProviderStatus
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.ProviderXtreamLiveSyncMode

/**
 * id 0 asks Room to assign a new id on insert; the mappers turn this into Provider and back,
 * renaming xmltvUrl to epgUrl.
 */
@Entity(tableName = "providers")
data class ProviderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val type: ProviderType,
    val serverUrl: String = "",
    val username: String = "",
    /** Encrypted at rest. */
    val password: String = "",
    val stalkerMacAddress: String = "",
    val m3uUrl: String = "",
    val xmltvUrl: String = "",
    val isActive: Boolean = false,
    val status: ProviderStatus = ProviderStatus.ACTIVE,
    val lastSyncedAt: Long = 0L,
    val maxConnections: Int? = null,
    val epgSyncMode: ProviderEpgSyncMode = ProviderEpgSyncMode.BACKGROUND,
    val xtreamLiveSyncMode: ProviderXtreamLiveSyncMode = ProviderXtreamLiveSyncMode.AUTO,
    val guideSourcePolicy: GuideSourcePolicy = GuideSourcePolicy.AUTO,
    val channelLogoSourcePolicy: ChannelLogoSourcePolicy = ChannelLogoSourcePolicy.AUTO,
    val m3uVodClassificationEnabled: Boolean = false,
    /** JSON list of a Stalker portal's request rules. */
    val stalkerRequestRules: String = "",
)
