/*
 * Makes the favorite series flow emit an empty list first, then each upstream list unchanged.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Series

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onStart

internal fun Flow<List<Series>>.emptyFavoriteSeriesOnStart(): Flow<List<Series>> =
    onStart { emit(emptyList()) }
