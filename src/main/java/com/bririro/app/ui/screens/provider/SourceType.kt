/*
 * Lists five source kinds, with M3U_URL and M3U_FILE as separate entries.
 */
package com.bririro.app.ui.screens.provider

internal enum class SourceType {
    XTREAM, STALKER, M3U_URL, M3U_FILE, JELLYFIN
}
