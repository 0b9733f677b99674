/*
 * Filters channels by a trimmed query, matched case-insensitively anywhere in the name.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel

internal class ChannelSearchFilter {
    fun filter(channels: List<Channel>, query: String): List<Channel> {
        val normalizedQuery = query.trim()
        return when {
            normalizedQuery.isBlank() -> channels
            // A one-character query returns nothing, while a blank query returns the list
            // unchanged.
            normalizedQuery.length < 2 -> emptyList()
            else -> channels.filter { it.name.contains(normalizedQuery, ignoreCase = true) }
        }
    }
}
