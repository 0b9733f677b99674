/*
 * Talks to a Jellyfin server over HTTP through one private request helper. The helper builds the
 * URL and the MediaBrowser Authorization header, runs the call on Dispatchers.IO, turns 401 and
 * other failures into IOExceptions and parses the body with Gson. Sign-in runs in order:
 * initiateQuickConnect starts a request, isQuickConnectAuthenticated checks its secret, and
 * authenticateWithQuickConnect trades the secret for an access token. A client built with that
 * token then reads session users, libraries, paged items and episodes, and forms stream URLs.
 */
package com.bririro.data.remote.jellyfin

import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Items asked for per page; a page shorter than this ends the loop in getItems.
 */
private const val PAGE_SIZE = 200

/**
 * Client of a Jellyfin media server: sign-in by Quick Connect, then the user's libraries, their
 * movies and series, and a series' episodes. [accessToken] is empty until signed in.
 */
class JellyfinClient(serverUrl: String, private val okHttpClient: OkHttpClient, private val accessToken: String = "") {
    /**
     * Surrounding spaces and trailing slashes are removed, so "$baseUrl/$path" joins with exactly
     * one slash.
     */
    private val baseUrl = serverUrl.trim().trimEnd('/')
    private val gson = Gson()

    /** A new Quick Connect request: its code is approved on the server by a signed-in user. */
    internal suspend fun initiateQuickConnect(): JellyfinQuickConnectInitiateResponseDto =
        request<JellyfinQuickConnectInitiateResponseDto>("QuickConnect/Initiate", post = "")

    internal suspend fun isQuickConnectAuthenticated(secret: String): Boolean =
        request<JellyfinQuickConnectStatusResponseDto>("QuickConnect/Connect", mapOf("secret" to secret)).authenticated

    suspend fun authenticateWithQuickConnect(secret: String): JellyfinQuickConnectAuthenticationResult {
        // The answer is read as a raw JsonObject. A missing AccessToken raises IOException, while
        // a missing User gives an empty id and name.
        val answer = request<JsonObject>("Users/AuthenticateWithQuickConnect", post = gson.toJson(JellyfinQuickConnectAuthenticateRequestDto(secret)))
        val user = answer.getAsJsonObject("User")
        return JellyfinQuickConnectAuthenticationResult(
            accessToken = answer.get("AccessToken")?.asString ?: throw IOException("The server sent no access token."),
            userId = user?.get("Id")?.asString.orEmpty(),
            userName = user?.get("Name")?.asString.orEmpty(),
        )
    }

    /** The users with a session under this token; fails when the server no longer accepts it. */
    internal suspend fun getSessionUserIds(): List<String> =
        request<Array<JellyfinSessionInfoDto>>("Sessions").mapNotNull { it.userId }

    internal suspend fun getLibraries(userId: String): List<JellyfinItemDto> =
        request<JellyfinSeriesEpisodesResponseDto>("Users/$userId/Views").items.orEmpty()

    /** Every item of [itemType] ("Movie", "Series") in a library, page by page. */
    internal suspend fun getItems(userId: String, libraryId: String, itemType: String): List<JellyfinItemDto> {
        // StartIndex is the count collected so far. Example: 450 items come in pages of 200, 200
        // and 50 at indexes 0, 200 and 400; 400 items take three requests, the last one empty.
        val items = mutableListOf<JellyfinItemDto>()
        do {
            // Item lists answer in the same {"Items": [...]} shape as a series' episodes.
            val page = request<JellyfinSeriesEpisodesResponseDto>(
                "Users/$userId/Items",
                mapOf(
                    "ParentId" to libraryId, "IncludeItemTypes" to itemType, "Recursive" to "true",
                    "Fields" to "DateCreated,PremiereDate", "StartIndex" to items.size.toString(), "Limit" to PAGE_SIZE.toString(),
                ),
            ).items.orEmpty()
            items += page
        } while (page.size == PAGE_SIZE)
        return items
    }

    internal suspend fun getSeriesEpisodes(userId: String, seriesId: String): List<JellyfinItemDto> =
        request<JellyfinSeriesEpisodesResponseDto>("Shows/$seriesId/Episodes", mapOf("UserId" to userId)).items.orEmpty()

    /**
     * The token travels in the query as api_key, so the URL works without extra headers; before
     * sign-in the parameter is empty.
     */
    fun streamUrl(itemId: String) = "$baseUrl/Videos/$itemId/stream?static=true&api_key=$accessToken"

    private suspend inline fun <reified T> request(path: String, query: Map<String, String> = emptyMap(), post: String? = null): T {
        val url = "$baseUrl/$path".toHttpUrl().newBuilder().apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        // The Token part is added only once an access token exists, which is what separates the
        // sign-in calls from signed-in ones.
        val authorization = "MediaBrowser Client=\"Android TV\", Device=\"Android TV\", DeviceId=\"android-tv\", Version=\"1.0\"" +
            if (accessToken.isNotEmpty()) ", Token=\"$accessToken\"" else ""
        val request = Request.Builder().url(url).header("Authorization", authorization)
            .apply { if (post != null) post(post.toRequestBody("application/json".toMediaType())) }
            .build()
        val body = withContext(Dispatchers.IO) {
            okHttpClient.newCall(request).execute().use { response ->
                when {
                    // A 401 without a token can only come from the Quick Connect calls, so it is
                    // reported as Quick Connect being off or the code having expired; with a token
                    // it means the sign-in was revoked.
                    response.code == 401 && accessToken.isEmpty() -> throw IOException("Quick Connect is not enabled on this server, or the code expired.")
                    response.code == 401 -> throw IOException("The server no longer accepts this sign-in. Connect again.")
                    !response.isSuccessful -> throw IOException("The server answered HTTP ${response.code}")
                }
                // A missing body becomes an empty string, which Gson reads as null, so it fails
                // below with the unreadable-answer error.
                response.body?.string().orEmpty()
            }
        }
        // Parse exceptions and a null result both become the same IOException. The reified T gives
        // Gson the target class, including the array class used for sessions.
        return runCatching { gson.fromJson(body, T::class.java) }.getOrNull() ?: throw IOException("The server's answer could not be read.")
    }
}
