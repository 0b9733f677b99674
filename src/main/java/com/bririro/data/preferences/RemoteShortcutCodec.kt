package com.bririro.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.bririro.domain.model.RemoteColorButton
import com.bririro.domain.model.RemoteShortcutAction
import com.bririro.domain.model.RemoteShortcutPreferences
import com.bririro.domain.model.RemoteShortcutProfile
import com.bririro.domain.model.RemoteShortcutSelection

internal typealias RemoteShortcutPreferencesReader = (RemoteShortcutProfile, RemoteColorButton) -> String?

internal fun Preferences.toRemoteShortcutPreferencesReader(
    repository: PreferencesRepository,
): RemoteShortcutPreferencesReader = { profile, button -> this[repository.remoteShortcutKey(profile, button)] }

/** Unknown stored names are skipped, so that button falls back as if unset. */
internal fun decodeRemoteShortcutPreferences(reader: RemoteShortcutPreferencesReader): RemoteShortcutPreferences =
    RemoteShortcutPreferences(
        buildMap {
            for (profile in RemoteShortcutProfile.entries) {
                for (button in RemoteColorButton.entries) {
                    val name = reader(profile, button) ?: continue
                    RemoteShortcutAction.entries.firstOrNull { it.name == name }?.let { put(profile to button, it) }
                }
            }
        },
    )

/** Null for Default: the key is removed, so the button falls back to the global or built-in action. */
@Suppress("UNUSED_PARAMETER")
internal fun encodeRemoteShortcutSelection(
    profile: RemoteShortcutProfile,
    selection: RemoteShortcutSelection,
): String? = (selection as? RemoteShortcutSelection.Action)?.action?.name
