/*
 * Sends a one-byte ranged GET to the stream URL using the stream's own user agent, headers and
 * proxy settings, then maps the response status code through resolvePlaybackProbeFailure.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.StreamInfo
import com.bririro.player.playback.applyUnsafeTlsBypass
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun PlayerViewModel.probePlaybackFailure(url: String, streamInfo: StreamInfo): PlaybackProbeFailure? {
    val request = Request.Builder()
        .url(url)
        .get()
        .header("Range", "bytes=0-0")
        .apply {
            val useragent = streamInfo.userAgent
            if (!useragent.isNullOrBlank()) header("User-Agent", useragent)
            // Request.Builder.header replaces any earlier value, so a User-Agent entry in these
            // headers overrides the one set just above.
            streamInfo.headers.forEach { (k, v) -> header(k, v) }
        }
        .build()
    // A derived client is built only when invalid certificates are allowed or a proxy host is set;
    // otherwise the shared client is used unchanged.
    val client: OkHttpClient = if (streamInfo.allowInvalidSsl || streamInfo.proxyHost.isNotBlank()) {
        okHttpClient.newBuilder().apply {
            if (streamInfo.allowInvalidSsl) {
                applyUnsafeTlsBypass()
            }
            httpProxy(streamInfo)?.let { proxy(it) }
        }.build()
    } else {
        okHttpClient
    }
    // execute() blocks until the server replies, and use closes the response once its code has
    // been read.
    return client.newCall(request).execute().use { response ->
        resolvePlaybackProbeFailure(response.code)
    }
}
