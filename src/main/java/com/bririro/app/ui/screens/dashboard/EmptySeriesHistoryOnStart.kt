/*
 * Gives collectors of the series history flow an empty list at once, ahead of any upstream
 * emission.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.PlaybackHistory

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onStart

internal fun Flow<List<PlaybackHistory>>.emptySeriesHistoryOnStart(): Flow<List<PlaybackHistory>> =
    onStart { emit(emptyList()) }
