/*
 * Writes a provider's status back to the provider store once a targeted sync finishes, and decides
 * whether initial live onboarding should be tracked. On success, the new status comes from the
 * sync manager's current state and from a check that a usable live catalog exists. On error, the
 * provider may be marked as failed, and a loading result changes nothing.
 */
package com.bririro.data.sync

import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.XtreamLiveOnboardingDao
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.domain.model.ProviderStatus
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import com.bririro.domain.model.SyncState
import com.bririro.domain.repository.SyncMetadataRepository

/**
 * The currentTimeMillis parameter lets callers fix the timestamp, and only the success branch
 * writes it into lastSyncedAt.
 */
internal suspend fun reconcileTargetedProviderStatus(
    providerDao: ProviderDao,
    channelDao: ChannelDao,
    categoryDao: CategoryDao,
    syncMetadataRepository: SyncMetadataRepository,
    syncManager: SyncManager,
    provider: ProviderEntity,
    result: Result<Unit>,
    currentTimeMillis: Long = System.currentTimeMillis()
) {
    when (result) {
        is Result.Success -> {
            // A Partial sync state maps to PARTIAL and every other state maps to ACTIVE, but this
            // value is used only when the catalog check passes.
            val activeStatus = when (syncManager.currentSyncState(provider.id)) {
                is SyncState.Partial -> ProviderStatus.PARTIAL
                else -> ProviderStatus.ACTIVE
            }
            if (
                hasUsableLiveCatalogForActivation(
                    provider.id,
                    providerType = provider.type,
                    channelDao = channelDao,
                    categoryDao = categoryDao,
                    syncMetadataRepository = syncMetadataRepository
                )
            ) {
                providerDao.update(
                    provider.copy(
                        status = activeStatus,
                        lastSyncedAt = currentTimeMillis,
                        isActive = true
                    )
                )
            } else {
                // When there is no usable live catalog, a successful sync still leaves the
                // provider PARTIAL and inactive, whatever the sync state was.
                providerDao.update(
                    provider.copy(
                        status = ProviderStatus.PARTIAL,
                        lastSyncedAt = currentTimeMillis,
                        isActive = false
                    )
                )
            }
        }
        is Result.Error -> {
            // A provider that is already PARTIAL stays unchanged, so it is not downgraded to
            // ERROR. An error never updates lastSyncedAt.
            if (provider.status != ProviderStatus.PARTIAL) {
                providerDao.update(provider.copy(status = ProviderStatus.ERROR, isActive = false))
            }
        }
        is Result.Loading -> Unit
    }
}

internal suspend fun shouldTrackInitialLiveOnboarding(
    provider: ProviderEntity,
    onboardingDao: XtreamLiveOnboardingDao
): Boolean {
    // Only Xtream Codes providers that still have an incomplete onboarding record return true.
    if (provider.type != ProviderType.XTREAM_CODES) return false
    if (onboardingDao.getIncompleteByProvider(provider.id) != null) return true
    return false
}
