/*
 * Gson maps the JSON keys "Code" and "Secret"; both are nullable, so a missing key leaves null.
 */
package com.bririro.data.remote.jellyfin

import com.google.gson.annotations.SerializedName

internal data class JellyfinQuickConnectInitiateResponseDto(
    @SerializedName("Code") val code: String? = null,
    @SerializedName("Secret") val secret: String? = null
)
