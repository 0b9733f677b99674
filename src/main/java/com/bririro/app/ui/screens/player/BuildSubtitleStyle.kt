/*
 * Copies the three subtitle settings unchanged into a PlayerSubtitleStyle; although marked
 * suspend, it does no suspending work.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerSubtitleStyle

internal suspend fun buildSubtitleStyle(
    textScale: Float,
    textColor: Int,
    backgroundColor: Int
): PlayerSubtitleStyle = PlayerSubtitleStyle(
    textScale = textScale,
    textColor = textColor,
    backgroundColor = backgroundColor
)
