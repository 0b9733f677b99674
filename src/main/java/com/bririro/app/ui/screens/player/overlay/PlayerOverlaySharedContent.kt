/*
 * Draws a small rounded badge on the canvas color. Its text comes from
 * PlayerOverlaySharedLabels.iconBadgeLabel. AnimatedContent is keyed on the icon string, so when a
 * new string arrives the old label animates out and the new one animates in.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririro.app.ui.design.AppColors

/** A small badge whose label animates when it changes, such as the recording badge. */
@Composable
internal fun PlayerIconBadge(icon: String, modifier: Modifier = Modifier) {
    // The background is applied before the padding, so the 6.dp by 2.dp padding sits inside the
    // rounded fill rather than outside it.
    AnimatedContent(
        targetState = icon,
        modifier = modifier.background(AppColors.canvas, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
        label = "playerIconBadge",
        content = PlayerOverlaySharedLabels.iconBadgeLabel,
    )
}
