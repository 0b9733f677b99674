/*
 * Restores a backup's providers, saved library and playback history into the database, in that
 * order. Each section's name is added to either the imported or the skipped list, both owned by
 * the caller. Providers go first and refresh the shared provider snapshot, so the later library
 * and history restores match against rows that already include imported providers.
 */
package com.bririro.data.manager

import com.bririro.data.local.entity.ProviderEntity
import com.bririro.domain.manager.BackupConflictStrategy
import com.bririro.domain.manager.BackupData
import com.bririro.domain.manager.BackupImportPlan
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Provider
import kotlin.jvm.internal.Ref

internal class RoomBackedSectionsRestore(
    private val plan: BackupImportPlan,
    private val backupData: BackupData,
    private val manager: BackupManagerImpl,
    private val skippedSections: MutableList<String>,
    private val storedProviders: Ref.ObjectRef<List<ProviderEntity>>,
    private val importedSections: MutableList<String>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        if (plan.importProviders) {
            backupData.providers?.let { providers ->
                providers.forEach { backedUpProvider: Provider ->
                    val existing = findMatchingProvider(
                        storedProviders.element,
                        backedUpProvider.serverUrl,
                        backedUpProvider.username,
                        backedUpProvider.stalkerMacAddress
                    )
                    // An existing match is left untouched when the plan keeps existing entries
                    if (existing == null || plan.conflictStrategy != BackupConflictStrategy.KEEP_EXISTING) {
                        // A matched provider keeps its stored id, so it is overwritten in place;
                        // an unmatched one is passed with id 0.
                        manager.providerDao.insert(
                            backedUpProvider.copy(id = existing?.id ?: 0L).toSecureEntityForBackup(manager.credentialCrypto)
                        )
                    }
                }
                // Reloading gives the later sections the ids the database actually holds.
                storedProviders.element = manager.providerDao.getAllSync()
                // The backup's active provider id is mapped to its new id, so "5" might become 12
                // before activation; a missing or non-numeric value leaves activation unchanged.
                backupData.preferences?.get(LAST_ACTIVE_PROVIDER_ID)?.toLongOrNull()?.let { oldActiveId ->
                    manager.resolveProviderIdMap(storedProviders.element, providers)[oldActiveId]?.let { manager.providerDao.setActive(it) }
                }
                importedSections += "Providers"
            } ?: run { skippedSections += "Providers" }
        } else skippedSections += "Providers"

        if (!plan.importSavedLibrary) {
            skippedSections += "Saved Library"
        } else {
            // Unlike history, this section is counted as imported even when the backup carries no
            // library data.
            manager.restoreSavedLibrary(backupData, storedProviders.element, plan.conflictStrategy)
            importedSections += "Saved Library"
        }

        if (!plan.importPlaybackHistory) {
            skippedSections += "Playback History"
            return
        }
        val historyData: List<PlaybackHistory> = backupData.playbackHistory ?: run {
            skippedSections += "Playback History"
            return
        }
        // The backed-up provider list goes alongside the stored one so old ids can be related to
        // stored rows.
        manager.restorePlaybackHistory(historyData, storedProviders.element, backupData.providers ?: emptyList(), plan.conflictStrategy)
        importedSections += "Playback History"
    }

}
