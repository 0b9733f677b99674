/*
 * Builds `player_api.php` requests for one account, runs them on the IO dispatcher and decodes the
 * JSON into the DTO type each public method returns. Every call goes through the private get. It
 * adds the username and password as query parameters, then an optional action and any extra
 * parameters. HTTP failures, oversized bodies, transport errors and undecodable JSON all come out
 * as subclasses of XtreamRequestException, so callers can catch one type. Media and XMLTV
 * addresses are plain strings built from the trimmed base URL, with the credentials in the path or
 * query.
 */
package com.bririro.data.remote.xtream

import com.bririro.data.remote.dto.XtreamCategoryDto
import com.bririro.data.remote.dto.XtreamLiveStreamDto
import com.bririro.data.remote.dto.XtreamLoginDto
import com.bririro.data.remote.dto.XtreamSeriesDto
import com.bririro.data.remote.dto.XtreamSeriesInfoDto
import com.bririro.data.remote.dto.XtreamShortEpgDto
import com.bririro.data.remote.dto.XtreamUserInfoDto
import com.bririro.data.remote.dto.XtreamVodStreamDto
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** Client of one Xtream Codes account: `player_api.php` calls made with the account's credentials. */
class XtreamProvider(
    serverUrl: String,
    private val username: String,
    private val password: String,
    private val client: OkHttpClient,
) {
    val baseUrl = serverUrl.trim().trimEnd('/')

    val xmltvUrl: String
        get() = "$baseUrl/xmltv.php?username=$username&password=$password"

    /** Checks the account; a refused or inactive login throws [XtreamAuthenticationException]. */
    suspend fun login(): XtreamUserInfoDto {
        // A null action sends no action parameter at all, which is the plain account request; only
        // its userInfo part is kept.
        val info = get<XtreamLoginDto>(null).userInfo
        // Only auth equal to 1 counts as accepted. A missing userInfo or any other value, 0
        // included, throws even though the server answered with a success code.
        if (info == null || info.auth != 1) throw XtreamAuthenticationException("The server refused the username or password")
        return info
    }

    /**
     * Every type other than LIVE and MOVIE falls to the series categories action.
     */
    suspend fun getCategories(type: ContentType): List<XtreamCategoryDto> = get(
        when (type) {
            ContentType.LIVE -> "get_live_categories"
            ContentType.MOVIE -> "get_vod_categories"
            else -> "get_series_categories"
        },
    )

    /**
     * With no category the list is empty, so the spread passes zero extra parameters and the
     * request has no category_id.
     */
    suspend fun getLiveStreams(categoryId: String? = null): List<XtreamLiveStreamDto> =
        get("get_live_streams", *listOfNotNull(categoryId?.let { "category_id" to it }).toTypedArray())

    suspend fun getVodStreams(): List<XtreamVodStreamDto> = get("get_vod_streams")

    suspend fun getSeries(): List<XtreamSeriesDto> = get("get_series")

    suspend fun getSeriesInfo(seriesId: Long): XtreamSeriesInfoDto = get("get_series_info", "series_id" to seriesId.toString())

    suspend fun getShortEpg(streamId: Long, limit: Int): XtreamShortEpgDto =
        get("get_short_epg", "stream_id" to streamId.toString(), "limit" to limit.toString())

    /** `live`, `movie` or `series` media URL of a stream. */
    fun streamUrl(kind: String, streamId: Long, extension: String): String =
        "$baseUrl/$kind/$username/$password/$streamId.$extension"

    /**
     * Inline and reified so that decodeFromString can find T's serializer at each call site. The
     * body runs on Dispatchers.IO because execute blocks the thread.
     */
    private suspend inline fun <reified T> get(action: String?, vararg params: Pair<String, String>): T =
        withContext(Dispatchers.IO) {
            // A baseUrl that OkHttp cannot parse, for example one without an http or https scheme,
            // throws here, before any network call is made.
            val url = "$baseUrl/player_api.php".toHttpUrlOrNull()?.newBuilder()
                ?.addQueryParameter("username", username)
                ?.addQueryParameter("password", password)
                ?.apply { action?.let { addQueryParameter("action", it) } }
                ?.apply { params.forEach { (key, value) -> addQueryParameter(key, value) } }
                ?.build()
                ?: throw XtreamRequestException("Invalid server URL: $baseUrl")
            val text = try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.code == 401 || response.code == 403) {
                        // 401 and 403 are checked before the general success test, so they surface
                        // as XtreamAuthenticationException carrying the code, not as a plain
                        // request error.
                        throw XtreamAuthenticationException("The server refused the username or password", response.code)
                    }
                    if (!response.isSuccessful) {
                        throw XtreamRequestException("The server answered HTTP ${response.code}", statusCode = response.code)
                    }
                    val body = response.body ?: throw XtreamParsingException("The server sent an empty response")
                    // Reading at most one byte past the limit separates a body over the limit from
                    // one exactly at it, without buffering more than the limit plus one byte.
                    val bytes = body.byteStream().readNBytes(MAX_RESPONSE_BYTES + 1)
                    if (bytes.size > MAX_RESPONSE_BYTES) throw XtreamResponseTooLargeException("The server's response is too large")
                    String(bytes)
                }
            } catch (e: XtreamRequestException) {
                // XtreamRequestException extends IOException, so without this rethrow the next
                // catch would wrap the auth, status and size errors as network errors.
                throw e
            } catch (e: IOException) {
                throw XtreamNetworkException("Could not reach the server", e)
            }
            try {
                // Decoding runs after use has closed the response, on the text already read.
                json.decodeFromString<T>(text)
            } catch (e: SerializationException) {
                throw XtreamParsingException("The server's response is not valid Xtream data", e)
            } catch (e: IllegalArgumentException) {
                // Any IllegalArgumentException thrown while decoding is mapped to the same parsing
                // error.
                throw XtreamParsingException("The server's response is not valid Xtream data", e)
            }
        }

    private companion object {
        /**
         * 64 × 1024 × 1024 = 67,108,864 bytes.
         */
        const val MAX_RESPONSE_BYTES = 64 * 1024 * 1024
        /**
         * ignoreUnknownKeys skips fields the DTOs lack. isLenient accepts relaxed JSON such as
         * unquoted strings. coerceInputValues turns nulls and unknown enum values into the
         * property default where a non-nullable property has one.
         */
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
        }
    }
}
