/*
 * Supplies the badge text used inside AnimatedContent, so the badge animates when its icon string
 * changes.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.bririro.app.ui.design.AppColors

import java.util.Locale

internal object PlayerOverlaySharedLabels {
    /**
     * Takes the target value from AnimatedContent and uppercases it with the device's default
     * locale, so "hd" becomes "HD". Case mapping can change by locale, for example for "i" under
     * Turkish. The text is limited to one line with an ellipsis at 10sp, so a long value cannot
     * widen the badge.
     */
    internal val iconBadgeLabel: @Composable AnimatedContentScope.(String) -> Unit = { targetIcon ->
        Text(
            text = targetIcon.uppercase(Locale.getDefault()),
            color = AppColors.brandStrong,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
        )
    }
}
