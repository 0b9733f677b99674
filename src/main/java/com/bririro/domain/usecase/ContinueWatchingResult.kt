package com.bririro.domain.usecase

import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

sealed interface ContinueWatchingResult {
    data class Items(val items: List<PlaybackHistory>) : ContinueWatchingResult

    /** The history could not be read: the shelves say so instead of looking empty. */
    data object Degraded : ContinueWatchingResult
}

/** Started and unfinished items of all [providerIds] in the given scopes, newest first. */
fun GetContinueWatchingUseCase.observe(
    providerIds: List<Long>,
    limit: Int,
    scopes: List<ContinueWatchingScope> = ContinueWatchingScope.entries,
): Flow<ContinueWatchingResult> {
    val sources = providerIds.flatMap { id -> scopes.map { invoke(id, limit, it) } }
    if (sources.isEmpty()) return flowOf(ContinueWatchingResult.Items(emptyList()))
    return combine(sources) { lists ->
        ContinueWatchingResult.Items(lists.flatMap { it }.sortedByDescending { it.lastWatchedAt }.take(limit)) as ContinueWatchingResult
    }.catch { emit(ContinueWatchingResult.Degraded) }
}
