/*
 * Folds (category id, series) pairs into one map and emits it once.
 */
package com.bririro.data.repository

import com.bririro.domain.model.Series

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Map<Long, List<Series>>>.combinePreviews(
    pairs: Array<Pair<Long, List<Series>>>
) {
    // A repeated id keeps the later pair's list.
    emit(pairs.associate { it.first to it.second })
}
