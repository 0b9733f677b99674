/*
 * Drops a deleted provider's sync state, staging data, EPG data and per-provider mutexes, and
 * returns its EPG mutex.
 */
package com.bririro.data.sync

import kotlinx.coroutines.sync.Mutex

internal suspend fun SyncManager.forgetDeletedProvider(providerId: Long): Mutex? {
    syncStateTracker.reset(providerId)
    xtreamAdaptiveSyncPolicy.forgetProvider(providerId)
    syncCatalogStore.clearProviderStaging(providerId)
    epgRepository.onProviderDeleted(providerId)
    providerSyncMutexes.remove(providerId)
    providerStalkerSummaryMutexes.remove(providerId)
    // The result is null when this provider had no EPG mutex entry.
    return providerEpgMutexes.remove(providerId)
}
