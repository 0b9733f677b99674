/*
 * Holds fixed composable lambdas as object vals, so every call site passes the same instance each
 * time; four fill a button's RowScope content slot and one is an item of a lazy list.
 */
package com.bririro.app.ui.screens.movies

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.bririro.app.R
import com.bririro.app.ui.design.AppColors

// Shared composable lambdas for the movie detail screen's buttons and related-items header.
object MovieDetailLabels {

    /**
     * Sets no colour or style, so the text takes both from its surroundings; the string resolves
     * at composition.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.movie_detail_back)) }

    /**
     * Unlike the button labels, it fixes its own colour and title style, because no button around
     * it supplies them.
     */
    internal val relatedHeader: @Composable LazyItemScope.() -> Unit = { androidx.tv.material3.Text(text = stringResource(id = R.string.movie_detail_related), color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium) }

    internal val copyStreamUrlLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.stream_url_copy)) }

    internal val downloadLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.download_button_label)) }

    internal val trailerLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.movie_detail_trailer)) }
}
