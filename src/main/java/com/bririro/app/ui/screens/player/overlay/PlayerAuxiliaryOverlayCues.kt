/*
 * Provides fixed composable lambdas that overlay screens in the player pass as slot content. Some
 * are hints and headers for lazy lists, and some are scroll cues for animated visibility. The
 * receiver type of each lambda decides where it can go: LazyItemScope lambdas only fit item
 * content of a lazy list, and AnimatedVisibilityScope lambdas only fit AnimatedVisibility content.
 * They keep no state of their own. They read AppColors, string resources and the theme typography
 * when they are composed. Because they are vals in an object, every caller gets the same lambda
 * instance on each recomposition.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.bririro.app.R
import com.bririro.app.ui.design.AppColors

internal object PlayerAuxiliaryOverlayCues {
    /**
     * Subdued hint row with tertiary color and bodySmall, padded 8dp on the sides only, so it sits
     * flush vertically against the neighbouring items.
     */
    internal val lastGroupHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.player_last_group_hint),
            modifier = Modifier.padding(horizontal = 8.dp),
            color = AppColors.textTertiary,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Same look as lastGroupHint plus 4dp of vertical padding, so this hint takes slightly more
     * vertical room in the list.
     */
    internal val channelListHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.player_channel_list_hint),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = AppColors.textTertiary,
            style = MaterialTheme.typography.bodySmall
        )
    }

    // Top fade with an up arrow, shown while more content lies above.
    internal val topScrollFade: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(AppColors.canvas.copy(alpha = 0.9f), Color.Transparent)
                    ),
                    RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)
                ),
            contentAlignment = Alignment.TopCenter
        ) {
            // The gradient runs from canvas at 90% alpha at the top to transparent, so list
            // content dims as it nears the edge. The arrow sits 8dp below the top inside the 48dp
            // band, and the top corners are rounded by 26dp.
            Text(
                text = "\u25b2",
                modifier = Modifier.padding(top = 8.dp),
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }

    // Bottom fade with a down arrow, shown while more content lies below.
    internal val bottomScrollFade: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, AppColors.canvas.copy(alpha = 0.9f))
                    ),
                    RoundedCornerShape(bottomEnd = 26.dp, bottomStart = 26.dp)
                ),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Mirror of topScrollFade: transparent at the top to 90% canvas at the bottom, with
            // the arrow 8dp above the bottom edge and only the bottom corners rounded.
            Text(
                text = "\u25bc",
                modifier = Modifier.padding(bottom = 8.dp),
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }

    /**
     * Emits an 8dp spacer, a divider in surfaceElevated, another 8dp spacer, and then the bold
     * brand-colored title. The divider, with 8dp on both sides, separates the upcoming schedule
     * from the items that come before it.
     */
    internal val upcomingScheduleHeader: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
        HorizontalDivider(color = AppColors.surfaceElevated)
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.epg_upcoming_schedule),
            color = AppColors.brand,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * Hands the "^" marker to DiagnosticsScrollCue. Its AnimatedVisibilityScope receiver lets it
     * be passed as AnimatedVisibility content, the same as the fades.
     */
    internal val diagnosticsUpCue: @Composable AnimatedVisibilityScope.() -> Unit = {
        DiagnosticsScrollCue("^")
    }

    /**
     * Same as diagnosticsUpCue with the "v" marker, for the lower edge.
     */
    internal val diagnosticsDownCue: @Composable AnimatedVisibilityScope.() -> Unit = {
        DiagnosticsScrollCue("v")
    }

    /**
     * Header in brand color with titleMedium and 12dp vertical padding, so it stands out more than
     * the bodySmall hints in this object.
     */
    internal val categoriesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.label_categories),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
            color = AppColors.brand,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
