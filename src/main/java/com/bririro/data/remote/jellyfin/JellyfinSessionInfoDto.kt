/*
 * Reads only the JSON "UserId" field of a session; it stays null when absent.
 */
package com.bririro.data.remote.jellyfin

import com.google.gson.annotations.SerializedName

internal data class JellyfinSessionInfoDto(
    @SerializedName("UserId") val userId: String? = null
)
