/*
 * A configured source with a server login, a Stalker MAC or a playlist URL, plus its sync, guide
 * and logo policies. Every policy field has a default, so a Provider built from a name and a type
 * alone is complete.
 */
package com.bririro.domain.model

data class Provider(
    val id: Long = 0L,
    val name: String,
    val type: ProviderType,
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val stalkerMacAddress: String = "",
    /** A remote URL or a `file://` path of an imported playlist. */
    val m3uUrl: String = "",
    val epgUrl: String = "",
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

/**
 * Provider uses BACKGROUND when no mode is given.
 */
enum class ProviderEpgSyncMode { UPFRONT, BACKGROUND, SKIP }

/**
 * Provider uses AUTO when no mode is given.
 */
enum class ProviderXtreamLiveSyncMode { AUTO, CATEGORY, STREAM_ALL }

enum class GuideSourcePolicy { AUTO, DISABLED }

/**
 * Holds only AUTO, which is also the Provider default.
 */
enum class ChannelLogoSourcePolicy { AUTO }
