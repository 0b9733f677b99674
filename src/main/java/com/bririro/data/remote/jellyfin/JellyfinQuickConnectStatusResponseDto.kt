/*
 * Reads the JSON "Authenticated" flag; every parameter has a default, so a missing key leaves
 * false.
 */
package com.bririro.data.remote.jellyfin

import com.google.gson.annotations.SerializedName

internal data class JellyfinQuickConnectStatusResponseDto(
    @SerializedName("Authenticated") val authenticated: Boolean = false
)
