/*
 * Converts four timeout settings from seconds to milliseconds, for example 5 becomes 5000;
 * multiplying by a Long avoids Int overflow.
 */
package com.bririro.app.ui.screens.player

internal suspend fun toPlayerUiTimeouts(
    controlsSeconds: Int,
    liveOverlaySeconds: Int,
    noticeSeconds: Int,
    diagnosticsSeconds: Int
): PlayerUiTimeouts = PlayerUiTimeouts(
    controlsMs = controlsSeconds * 1_000L,
    liveOverlayMs = liveOverlaySeconds * 1_000L,
    noticeMs = noticeSeconds * 1_000L,
    diagnosticsMs = diagnosticsSeconds * 1_000L
)
