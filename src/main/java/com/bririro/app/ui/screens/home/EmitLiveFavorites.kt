/*
 * Re-emits each favorites list from the view model's live-favorites flow for these ids, suspending
 * until that flow ends.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Favorite
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<List<Favorite>>.emitLiveFavorites(model: HomeViewModel, ids: List<Long>) {
        emitAll(model.observeLiveFavorites(ids))
    }
