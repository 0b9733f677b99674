package com.bririro.app.navigation

import android.net.Uri
import com.bririro.domain.model.ContentType

internal val PLAYER_ROUTE_ARGUMENTS = listOf(
    "channelId", "providerId", "categoryId", "combinedProfileId", "combinedProviderIds", "combinedSourceProviderId",
    "contentType", "contentId", "streamUrl", "title", "seriesId", "seasonNumber", "episodeNumber",
)

internal val PLAYER_ROUTE_PATTERN = "player?" + PLAYER_ROUTE_ARGUMENTS.joinToString("&") { "$it={$it}" }

private fun playerRoute(vararg arguments: Pair<String, Any?>) =
    "player?" + arguments.filter { it.second != null }.joinToString("&") { (name, value) -> "$name=${Uri.encode(value.toString())}" }

/** The player on a live channel of a group, from one provider or a combined profile. */
fun livePlayerRoute(
    channelId: Long,
    providerId: Long,
    categoryId: Long?,
    combinedProfileId: Long? = null,
    combinedProviderIds: List<Long> = emptyList(),
    combinedSourceProviderId: Long? = null,
) = playerRoute(
    "channelId" to channelId, "providerId" to providerId, "categoryId" to categoryId,
    "combinedProfileId" to combinedProfileId, "combinedProviderIds" to combinedProviderIds.takeIf { it.isNotEmpty() }?.joinToString(","),
    "combinedSourceProviderId" to combinedSourceProviderId,
)

/** The player on a movie, or on an episode with its series, season and number; it resumes where it was left. */
fun vodPlayerRoute(
    contentType: ContentType,
    contentId: Long,
    providerId: Long,
    streamUrl: String,
    title: String,
    seriesId: Long? = null,
    seasonNumber: Int? = null,
    episodeNumber: Int? = null,
) = playerRoute(
    "contentType" to contentType.name, "contentId" to contentId, "providerId" to providerId, "streamUrl" to streamUrl,
    "title" to title, "seriesId" to seriesId, "seasonNumber" to seasonNumber, "episodeNumber" to episodeNumber,
)
