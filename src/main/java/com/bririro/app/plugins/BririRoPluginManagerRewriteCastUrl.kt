/*
 * Lets enabled plugins that declare the "cast.rewriteUrl" capability rewrite a cast media URL,
 * doing plugin discovery and messenger calls on the IO dispatcher.
 */
package com.bririro.app.plugins

import com.bririro.app.cast.CastMediaRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BririRoPluginManager.rewriteCastUrl(request: CastMediaRequest): String? = withContext(Dispatchers.IO) {
    // A blank URL is returned unchanged, and no plugins are discovered.
    if (request.url.isBlank()) return@withContext request.url
    val plugins = discoverPlugins().filter {
        it.enabled && it.manifest.hasCapability("cast.rewriteUrl")
    }
    // The first plugin that reports the request as handled decides the result;
    // failed or unhandled calls fall through to the next plugin.
    for (plugin in plugins) {
        // runCatching turns a thrown send into null, so that plugin is skipped like an unhandled
        // one.
        val response = runCatching {
            messengerClient.send(
                plugin.packageName,
                plugin.serviceClassName,
                6,
                request.toCastRewriteBundle(),
                10000L
            )
        }.getOrNull()
        if (response == null || !response.getBoolean("handled", false)) {
            continue
        }
        // A handled but unsuccessful reply returns null and stops the search, so later plugins are
        // not tried.
        if (!response.getBoolean("success", false)) {
            return@withContext null
        }
        // A missing or blank output_url falls back to the original URL.
        return@withContext response.getString("output_url").orEmpty().ifBlank { request.url }
    }
    // Reached only when no plugin handled the request.
    request.url
}
