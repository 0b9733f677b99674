package com.bririro.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Movie
import com.bririro.domain.model.Series

/** A shelf card: a title over an optional second line. */
@Composable
fun ContentCard(title: String, detail: String?, onClick: () -> Unit) {
    TvClickableSurface(
        onClick = onClick,
        modifier = Modifier.width(180.dp),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = AppColors.surface,
            contentColor = AppColors.textPrimary,
            focusedContainerColor = AppColors.focus,
            focusedContentColor = AppColors.canvas,
        ),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(title, maxLines = 2)
            detail?.let { Text(it, color = AppColors.textSecondary, maxLines = 1) }
        }
    }
}

@Composable
fun ChannelCard(channel: Channel, onClick: () -> Unit, isRecording: Boolean, hasScheduledRecording: Boolean) =
    ContentCard(
        title = channel.name,
        detail = when {
            isRecording -> stringResource(R.string.badge_recording)
            hasScheduledRecording -> stringResource(R.string.badge_scheduled)
            channel.number > 0 -> channel.number.toString()
            else -> null
        },
        onClick = onClick,
    )

@Composable
fun MovieCard(movie: Movie, onClick: () -> Unit) = ContentCard(movie.name, movie.categoryName, onClick)

@Composable
fun SeriesCard(series: Series, onClick: () -> Unit, releaseDates: String) = ContentCard(series.name, releaseDates, onClick)
