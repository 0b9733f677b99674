package com.bririro.data.util

import java.util.Locale

/**
 * Orders [items] by how well [key] matches [query]: exact, then prefix, then a word prefix, then
 * anywhere, then no match. Ties keep their input order.
 */
@JvmName("rankSearchResultsOf")
fun <T> rankSearchResults(items: List<T>, query: String, key: (T) -> String): List<T> {
    val needle = query.trim().lowercase(Locale.ROOT)
    if (needle.isEmpty()) return items
    return items.sortedBy { item ->
        val text = key(item).lowercase(Locale.ROOT)
        when {
            text == needle -> 0
            text.startsWith(needle) -> 1
            text.split(' ', '-', '_', '.', ':', '|').any { it.startsWith(needle) } -> 2
            needle in text -> 3
            else -> 4
        }
    }
}

fun <T> List<T>.rankSearchResults(query: String, key: (T) -> String): List<T> = rankSearchResults(this, query, key)
