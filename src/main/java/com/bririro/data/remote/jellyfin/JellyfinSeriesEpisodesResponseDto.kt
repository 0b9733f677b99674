/*
 * Reads the JSON "Items" array; an absent key keeps an empty list, though the type still allows
 * null.
 */
package com.bririro.data.remote.jellyfin

import com.google.gson.annotations.SerializedName

internal data class JellyfinSeriesEpisodesResponseDto(
    @SerializedName("Items") val items: List<JellyfinItemDto>? = emptyList()
)
