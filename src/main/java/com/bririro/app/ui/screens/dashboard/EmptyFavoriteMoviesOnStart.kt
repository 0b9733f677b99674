/*
 * Emits an empty list before the source's values, so collectors never wait for a first value.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Movie

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onStart

internal fun Flow<List<Movie>>.emptyFavoriteMoviesOnStart(): Flow<List<Movie>> =
    onStart { emit(emptyList()) }
