/*
 * Describes the JSON answers of an Xtream panel as kotlinx.serialization classes: login with user
 * info, category, live, VOD and series lists, a short EPG, and series info with episodes grouped
 * by season. Every property has a default, so a key the server leaves out decodes to null, 0 or an
 * empty collection instead of failing. Numeric fields go through LenientIntSerializer.
 * decodePrimitive reads a primitive's text whether the value came quoted or bare, and it throws on
 * a decoder that is not a JsonDecoder.
 */
package com.bririro.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The primitive under the decoder as text, whether the server sent it as a number or a string. */
internal fun Decoder.decodePrimitive(): String? =
    ((this as JsonDecoder).decodeJsonElement() as? JsonPrimitive)?.contentOrNull

/**
 * A login answer without user_info decodes with userInfo null.
 */
@Serializable
data class XtreamLoginDto(
    @SerialName("user_info") val userInfo: XtreamUserInfoDto? = null,
)

/**
 * auth and max_connections read as 0 when absent, so a missing auth field looks the same as an
 * auth of 0.
 */
@Serializable
data class XtreamUserInfoDto(
    @Serializable(with = LenientIntSerializer::class) val auth: Int = 0,
    val status: String? = null,
    @SerialName("max_connections") @Serializable(with = LenientIntSerializer::class) val maxConnections: Int = 0,
)

/**
 * Both ids stay text, so category matching elsewhere compares strings as the panel sent them.
 */
@Serializable
data class XtreamCategoryDto(
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("category_name") val categoryName: String? = null,
)

/**
 * num, stream_id and tv_archive default to 0 when absent; epg_channel_id and category_id stay
 * strings.
 */
@Serializable
data class XtreamLiveStreamDto(
    @Serializable(with = LenientIntSerializer::class) val num: Int = 0,
    val name: String? = null,
    @SerialName("stream_id") @Serializable(with = LenientIntSerializer::class) val streamId: Int = 0,
    @SerialName("stream_icon") val streamIcon: String? = null,
    @SerialName("epg_channel_id") val epgChannelId: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("tv_archive") @Serializable(with = LenientIntSerializer::class) val tvArchive: Int = 0,
)

/**
 * added is decoded as an Int with default 0, while rating stays text.
 */
@Serializable
data class XtreamVodStreamDto(
    val name: String? = null,
    @SerialName("stream_id") @Serializable(with = LenientIntSerializer::class) val streamId: Int = 0,
    @SerialName("stream_icon") val streamIcon: String? = null,
    val rating: String? = null,
    @Serializable(with = LenientIntSerializer::class) val added: Int = 0,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
)

/**
 * releaseDate has no SerialName, so it is matched under the key releaseDate exactly as written.
 */
@Serializable
data class XtreamSeriesDto(
    val name: String? = null,
    @SerialName("series_id") @Serializable(with = LenientIntSerializer::class) val seriesId: Int = 0,
    val cover: String? = null,
    val plot: String? = null,
    val releaseDate: String? = null,
    val rating: String? = null,
    @SerialName("last_modified") @Serializable(with = LenientIntSerializer::class) val lastModified: Int = 0,
    @SerialName("category_id") val categoryId: String? = null,
)

/**
 * An answer without epg_listings gives an empty list rather than an error.
 */
@Serializable
data class XtreamShortEpgDto(
    @SerialName("epg_listings") val listings: List<XtreamEpgListingDto> = emptyList(),
)

/**
 * Start and stop are whole timestamps read through LenientIntSerializer; a missing one stays 0.
 */
@Serializable
data class XtreamEpgListingDto(
    val title: String? = null,
    val description: String? = null,
    @SerialName("start_timestamp") @Serializable(with = LenientIntSerializer::class) val startTimestamp: Int = 0,
    @SerialName("stop_timestamp") @Serializable(with = LenientIntSerializer::class) val stopTimestamp: Int = 0,
)

/** `episodes` is keyed by season number. */
@Serializable
data class XtreamSeriesInfoDto(
    val episodes: Map<String, List<XtreamEpisodeDto>> = emptyMap(),
)

/**
 * Season is stored on each episode as well as being the key of the enclosing map; both default as
 * shown when absent.
 */
@Serializable
data class XtreamEpisodeDto(
    @Serializable(with = LenientIntSerializer::class) val id: Int = 0,
    @SerialName("episode_num") @Serializable(with = LenientIntSerializer::class) val episodeNum: Int = 0,
    val title: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    @Serializable(with = LenientIntSerializer::class) val season: Int = 0,
)
