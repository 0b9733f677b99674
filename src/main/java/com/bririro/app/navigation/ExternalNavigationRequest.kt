/*
 * Splits a route string into non-empty path segments and a map of query parameters with
 * URL-decoded values.
 */
package com.bririro.app.navigation

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal fun String.pathSegments(): List<String> {
    return substringBefore('?').split('/').filter(String::isNotBlank)
}

internal fun String.queryParameters(): Map<String, String> {
    val rawQuery = substringAfter('?', missingDelimiterValue = "")
    if (rawQuery.isBlank()) return emptyMap()
    return rawQuery.split('&').mapNotNull { part ->
        val key = part.substringBefore('=', missingDelimiterValue = "")
        // A part with no '=' gets an empty key and is skipped; if a key repeats, toMap keeps its
        // last value.
        if (key.isBlank()) return@mapNotNull null
        val value = URLDecoder.decode(part.substringAfter('=', missingDelimiterValue = ""), StandardCharsets.UTF_8)
        key to value
    }.toMap()
}
