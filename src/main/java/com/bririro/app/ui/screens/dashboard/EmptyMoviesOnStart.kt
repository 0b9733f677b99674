/*
 * Emits one empty movie list before upstream values, even when the upstream emits nothing.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Movie

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onStart

internal fun Flow<List<Movie>>.emptyMoviesOnStart(): Flow<List<Movie>> =
    onStart { emit(emptyList()) }
