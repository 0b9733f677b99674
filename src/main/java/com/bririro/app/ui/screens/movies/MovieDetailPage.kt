/*
 * Renders a movie's detail page as one lazy column that is rebuilt from the view model's state
 * flow. A back button always comes first, and while no movie is present the column ends with a
 * loading or not-found message. Once a movie exists, its title, its action buttons, a version
 * picker and its related titles follow, each shown only when its data calls for it. Play and open
 * go out through the caller's callbacks, while download and version choice go back to the view
 * model, whose new state then recomposes this list.
 */
package com.bririro.app.ui.screens.movies

import android.app.SearchManager
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvButton
import com.bririro.app.ui.screens.series.SeriesVersionSelector
import com.bririro.domain.model.Movie
import com.bririro.domain.model.VodSeriesVariant

@Composable
fun MovieDetailScreen(
    viewModel: MovieDetailViewModel,
    onBack: () -> Unit,
    onPlay: (Movie) -> Unit,
    onOpenMovie: (Movie) -> Unit,
) {
    // Every emission recomposes the whole column, including the resume-point updates that arrive
    // from playback history.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val labels = MovieDetailLabels
    val movie = state.movie
    LazyColumn(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TvButton(onClick = onBack, content = labels.backLabel) }
        // return@LazyColumn only leaves the builder lambda, so the back button declared above
        // stays and nothing below is added.
        if (movie == null) {
            item { Text(stringResource(if (state.isLoading) R.string.movie_loading_details else R.string.movie_not_found), color = AppColors.textPrimary) }
            return@LazyColumn
        }
        item {
            Text(movie.name, color = AppColors.textPrimary, style = MaterialTheme.typography.headlineMedium)
            // The category line is left out when the movie has no category name.
            movie.categoryName?.let { Text(it, color = AppColors.textSecondary) }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TvButton(onClick = { onPlay(movie) }) {
                    // Any positive resume position, even 1 ms, switches the label to resume.
                    // onPlay gets the same movie either way, so where playback starts is up to the
                    // caller.
                    Text(stringResource(if (state.resumePositionMs > 0) R.string.player_resume else R.string.movie_detail_play))
                }
                // runCatching turns a clipboard exception into the failure toast instead of a
                // crash, and isSuccess picks which message is shown.
                TvButton(
                    onClick = {
                        val copied = runCatching { clipboard.setText(AnnotatedString(movie.streamUrl)) }.isSuccess
                        Toast.makeText(context, if (copied) R.string.stream_url_copied else R.string.stream_url_copy_failed, Toast.LENGTH_SHORT).show()
                    },
                    content = labels.copyStreamUrlLabel,
                )
                // The button is disabled for a blank stream URL. The started toast follows the
                // call at once and does not depend on what the download manager then does.
                TvButton(
                    onClick = {
                        viewModel.download()
                        Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show()
                    },
                    enabled = movie.streamUrl.isNotBlank(),
                    content = labels.downloadLabel,
                )
                // The provider sends no trailer link, so the trailer is looked up on the web.
                TvButton(
                    onClick = {
                        runCatching {
                            // A movie named "Heat" searches for "Heat trailer". runCatching
                            // swallows a failed start, for example when no activity handles web
                            // search, so the button then does nothing.
                            context.startActivity(Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "${movie.name} trailer"))
                        }
                    },
                    content = labels.trailerLabel,
                )
            }
        }
        // The picker appears only with two or more versions. Each version is wrapped as a series
        // variant so the series picker can be reused, with the current movie's id as the
        // selection.
        if (state.versions.size > 1) {
            item {
                Text(stringResource(R.string.movie_detail_versions), color = AppColors.textPrimary)
                SeriesVersionSelector(state.versions.map { VodSeriesVariant(it.id, it.name) }, movie.id) { viewModel.selectVariant(it.rawSeriesId) }
            }
        }
        if (state.related.isNotEmpty()) {
            // The header and the rows share the non-empty check, so the header never appears
            // alone. Picking a row goes straight to onOpenMovie, not through the view model.
            item(content = labels.relatedHeader)
            items(state.related) { related ->
                Surface(onClick = { onOpenMovie(related) }) {
                    Text(related.name, modifier = Modifier.padding(12.dp), color = AppColors.textPrimary)
                }
            }
        }
    }
}
