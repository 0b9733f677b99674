/*
 * Holds the Quick Connect secret, which Gson writes under the JSON key "Secret".
 */
package com.bririro.data.remote.jellyfin

import com.google.gson.annotations.SerializedName

internal data class JellyfinQuickConnectAuthenticateRequestDto(
    @SerializedName("Secret") val secret: String
)
