/*
 * Plain value grouping an access token with a user id and user name, without Gson key mappings.
 */
package com.bririro.data.remote.jellyfin

data class JellyfinQuickConnectAuthenticationResult(
    val accessToken: String,
    val userId: String,
    val userName: String
)
