/*
 * Supplies single fallback values to dashboard flow collectors and merges observed values into a
 * DashboardSnapshot. Each emit helper sends one neutral value, and each apply helper returns a
 * copy with one field replaced.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Channel
import com.bririro.domain.model.SyncState

/**
 * Sends the whole default shelf order as a single list.
 */
internal suspend fun kotlinx.coroutines.flow.FlowCollector<List<com.bririro.domain.model.AppHomeDashboardShelf>>.emitDefaultHomeDashboardShelves() {
    emit(com.bririro.domain.model.AppHomeDashboardShelf.defaultOrder)
}

/**
 * Uses copy, so the passed snapshot keeps its old shelves.
 */
internal suspend fun applyHomeDashboardShelves(
    snapshot: DashboardSnapshot,
    homeDashboardShelves: List<com.bririro.domain.model.AppHomeDashboardShelf>
) = snapshot.copy(homeDashboardShelves = homeDashboardShelves)

/**
 * Null marks that no update notice is present.
 */
internal suspend fun kotlinx.coroutines.flow.FlowCollector<DashboardUpdateNotice?>.emitNoUpdateNotice() {
    emit(null)
}

internal suspend fun applyUpdateNotice(
    snapshot: DashboardSnapshot,
    updateNotice: DashboardUpdateNotice?
) = snapshot.copy(updateNotice = updateNotice)

internal suspend fun kotlinx.coroutines.flow.FlowCollector<SyncState>.emitIdleSyncState() {
    emit(SyncState.Idle)
}

/**
 * The favorite and recent fallbacks both emit an empty channel list.
 */
internal suspend fun kotlinx.coroutines.flow.FlowCollector<List<Channel>>.emitEmptyFavoriteChannels() {
    emit(emptyList())
}

internal suspend fun kotlinx.coroutines.flow.FlowCollector<List<Channel>>.emitEmptyRecentChannels() {
    emit(emptyList())
}

internal suspend fun kotlinx.coroutines.flow.FlowCollector<ContinueWatchingShelf>.emitContinueWatchingPlaceholder() {
    emit(ContinueWatchingShelf())
}
