package com.bririro.domain.manager

import com.bririro.domain.model.Favorite
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Provider

/**
 * What a backup file holds; a section the backup left out is null. Provider passwords are plain
 * text here: the key that encrypts them stays with the install that made them.
 */
data class BackupData(
    val version: Int = 1,
    val createdAt: Long = 0L,
    val providers: List<Provider>? = null,
    /** Preference values as text, by their stored names; [preferenceTypes] tells how to store each back. */
    val preferences: Map<String, String>? = null,
    val preferenceTypes: Map<String, String>? = null,
    val favorites: List<Favorite>? = null,
    val playbackHistory: List<PlaybackHistory>? = null,
)

enum class BackupConflictStrategy { KEEP_EXISTING, REPLACE_EXISTING }

/** The sections to restore from a backup and what to do where an item is already here. */
data class BackupImportPlan(
    val importProviders: Boolean = true,
    val importSavedLibrary: Boolean = true,
    val importPlaybackHistory: Boolean = true,
    val importPreferences: Boolean = true,
    val importMultiview: Boolean = true,
    val conflictStrategy: BackupConflictStrategy = BackupConflictStrategy.KEEP_EXISTING,
)

/** A backup read back, with its item count per section and the providers it shares with this install. */
data class BackupPreview(
    val data: BackupData,
    val sectionCounts: Map<String, Int>,
    val conflictCount: Int,
)

/** The section names that a restore took and left. */
data class BackupImportResult(val importedSections: List<String>, val skippedSections: List<String>)
