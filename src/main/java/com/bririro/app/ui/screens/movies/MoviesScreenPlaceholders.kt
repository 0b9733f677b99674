/*
 * Holds ready-made composable lambdas whose receiver is a lazy list or lazy grid item scope, so
 * callers can hand them directly to a list or grid as item content. None of them holds state or
 * takes input, so each can be reused wherever that scope applies.
 */
package com.bririro.app.ui.screens.movies

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bririro.app.R
import com.bririro.app.ui.components.shell.AppMessageState

// Shared composable lambdas for the movies screen's loading indicators and empty state.
object MoviesScreenPlaceholders {

    /**
     * 24dp of padding above and below the 32dp indicator makes the row 80dp tall.
     */
    internal val rowLoader: @Composable LazyItemScope.() -> Unit = { Box(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color.White) } }

    /**
     * The fixed 320dp height sets the box's height regardless of the indicator's own size, and the
     * indicator keeps its default size.
     */
    internal val gridLoader: @Composable LazyGridItemScope.() -> Unit = { Box(modifier = Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Color.White) } }

    /**
     * Both texts come from string resources, so they follow the app's current locale; the grid
     * scope receiver is not used in the body.
     */
    internal val emptyGrid: @Composable LazyGridItemScope.() -> Unit = { AppMessageState(title = stringResource(id = R.string.movies_no_found), message = stringResource(id = R.string.vod_classic_empty_category)) }
}
