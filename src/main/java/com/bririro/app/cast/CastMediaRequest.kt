package com.bririro.app.cast

import android.net.Uri
import com.bririro.app.R
import com.bririro.domain.model.StreamInfo

/** What a Cast receiver loads: a URL it fetches by itself, the title it shows, and how it plays it. */
data class CastMediaRequest(
    val url: String,
    val title: String,
    val mimeType: String,
    val isLive: Boolean,
)

sealed interface CastMediaRequestResult {
    data class Ready(val request: CastMediaRequest) : CastMediaRequestResult

    /** [messageResId] tells the user why the item cannot be cast. */
    data class Unsupported(val messageResId: Int) : CastMediaRequestResult
}

/**
 * Builds the request for a movie, an episode or a channel. A receiver fetches the URL itself, so
 * anything that only this app can add to the request (headers, user agent, proxy, lax TLS) refuses it.
 */
class CastMediaRequestFactory {
    fun create(streamInfo: StreamInfo, title: String, isLive: Boolean): CastMediaRequestResult {
        val uri = Uri.parse(streamInfo.url)
        val scheme = uri.scheme?.lowercase()
        val refusal = when {
            scheme == "file" || scheme == "content" -> R.string.cast_local_url_unsupported
            scheme != "http" && scheme != "https" -> R.string.cast_protocol_unsupported
            streamInfo.headers.isNotEmpty() -> R.string.cast_headers_unsupported
            !streamInfo.userAgent.isNullOrBlank() -> R.string.cast_user_agent_unsupported
            streamInfo.allowInvalidSsl -> R.string.cast_invalid_ssl_unsupported
            streamInfo.proxyHost.isNotBlank() -> R.string.cast_proxy_unsupported
            else -> null
        }
        if (refusal != null) return CastMediaRequestResult.Unsupported(refusal)
        val mimeType = MIME_TYPES[uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()]
            ?: return CastMediaRequestResult.Unsupported(R.string.cast_stream_unsupported)
        return CastMediaRequestResult.Ready(CastMediaRequest(streamInfo.url, title, mimeType, isLive))
    }

    private companion object {
        val MIME_TYPES = mapOf(
            "ts" to "video/mp2t",
            "mp4" to "video/mp4",
            "m4v" to "video/mp4",
            "mkv" to "video/x-matroska",
            "webm" to "video/webm",
            "m3u8" to "application/x-mpegURL",
            "mpd" to "application/dash+xml",
        )
    }
}
