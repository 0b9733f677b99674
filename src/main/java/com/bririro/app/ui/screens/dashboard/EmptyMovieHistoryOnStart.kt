/*
 * Starts the movie history flow with an empty list, which is emitted again on every new
 * collection.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.PlaybackHistory

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onStart

internal fun Flow<List<PlaybackHistory>>.emptyMovieHistoryOnStart(): Flow<List<PlaybackHistory>> =
    onStart { emit(emptyList()) }
