/*
 * Adds backup and restore rows to the settings screen. Restoring lists the backup files in a
 * chooser, reads the chosen file into a preview, then lets the user pick sections and a conflict
 * strategy before importing. Which dialog shows depends on two local state values: a non-null
 * files shows the chooser, and a non-null preview shows the preview dialog. Section names are
 * fixed strings that must match the keys of sectionCounts and the branches that map them to plan
 * flags.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.domain.manager.BackupConflictStrategy
import com.bririro.domain.manager.BackupImportPlan
import com.bririro.domain.manager.BackupPreview
import kotlinx.coroutines.launch
import java.io.File

// Section names as the backup counts them, with their labels.
private val backupSections = listOf(
    "Providers" to R.string.settings_backup_section_providers,
    "Saved Library" to R.string.settings_backup_section_saved,
    "Playback History" to R.string.settings_backup_section_history,
    "Preferences" to R.string.settings_backup_section_preferences,
    "Multiview" to R.string.settings_backup_section_multiview,
)

/** Writes a backup file, or restores one after a preview of its sections and a choice of what to do on conflict. */
@Composable
internal fun SettingsBackupSection(viewModel: SettingsViewModel) {
    // The scope follows this composition, so pending reads are cancelled when the section leaves
    // the screen.
    val scope = rememberCoroutineScope()
    // Null hides the chooser; an empty list is turned into null, so no chooser opens when there
    // are no backups.
    var files by remember { mutableStateOf<List<File>?>(null) }
    var preview by remember { mutableStateOf<BackupPreview?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SettingsRow(stringResource(R.string.settings_backup_data), stringResource(R.string.settings_backup_subtitle)) { viewModel.writeBackup() }
        SettingsRow(stringResource(R.string.settings_restore_data), stringResource(R.string.settings_restore_subtitle)) {
            // Listing runs in the coroutine, and the chooser appears once files is set.
            scope.launch { files = viewModel.listBackups().ifEmpty { null } }
        }
    }
    // isSelected is always false, so no file is marked. Choosing a file only sets preview and
    // leaves files as it is.
    files?.let { list ->
        ChoiceDialog(
            title = stringResource(R.string.settings_backup_choose_file_title),
            options = list.map { it to it.name },
            isSelected = { false },
            onSelect = { file -> scope.launch { preview = viewModel.readBackup(file as File) } },
            onDismiss = { files = null },
        )
    }
    // Import gets the preview's data and the chosen plan; dismissing clears the preview.
    preview?.let { shown ->
        BackupPreviewDialog(shown, onDismiss = { preview = null }) { plan -> viewModel.importBackup(shown.data, plan) }
    }
}

@Composable
private fun BackupPreviewDialog(preview: BackupPreview, onDismiss: () -> Unit, onImport: (BackupImportPlan) -> Unit) {
    // Starts from BackupImportPlan's defaults and is kept across recompositions while the dialog
    // stays shown.
    var plan by remember { mutableStateOf(BackupImportPlan()) }
    // Any name other than the first four maps to the multiview flag, so the names must match
    // backupSections exactly.
    fun BackupImportPlan.includes(section: String) = when (section) {
        "Providers" -> importProviders
        "Saved Library" -> importSavedLibrary
        "Playback History" -> importPlaybackHistory
        "Preferences" -> importPreferences
        else -> importMultiview
    }
    // Flips one flag through copy and leaves the other fields as they are.
    fun BackupImportPlan.toggled(section: String) = when (section) {
        "Providers" -> copy(importProviders = !importProviders)
        "Saved Library" -> copy(importSavedLibrary = !importSavedLibrary)
        "Playback History" -> copy(importPlaybackHistory = !importPlaybackHistory)
        "Preferences" -> copy(importPreferences = !importPreferences)
        else -> copy(importMultiview = !importMultiview)
    }
    // Each label is the section name and its item count, using 0 when the preview has no count for
    // the section.
    val sections = backupSections.map { (name, label) ->
        name to "${stringResource(label)} · ${stringResource(R.string.settings_backup_item_count, preview.sectionCounts[name] ?: 0)}"
    }
    val strategies = listOf(
        BackupConflictStrategy.KEEP_EXISTING to stringResource(R.string.settings_backup_keep_existing),
        BackupConflictStrategy.REPLACE_EXISTING to stringResource(R.string.settings_backup_replace_existing),
    )
    // The conflict count is shown as a footer line, not as an option.
    val conflicts = if (preview.conflictCount > 0) {
        stringResource(R.string.settings_backup_conflict_count, preview.conflictCount)
    } else {
        stringResource(R.string.settings_backup_no_conflicts)
    }
    // Options mix section-name Strings with strategy enums, so isSelected and onSelect branch on
    // the type: choosing a strategy replaces the current one, and choosing a section toggles its
    // flag.
    ChoiceDialog(
        title = stringResource(R.string.settings_backup_preview_title),
        options = sections + strategies,
        isSelected = { value -> if (value is BackupConflictStrategy) plan.conflictStrategy == value else plan.includes(value as String) },
        onSelect = { value -> plan = if (value is BackupConflictStrategy) plan.copy(conflictStrategy = value) else plan.toggled(value as String) },
        onDismiss = onDismiss,
        confirmLabel = stringResource(R.string.settings_backup_import_confirm),
        onConfirm = { onImport(plan) },
        footer = {
            Text(conflicts, color = onSurfaceDim, style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.settings_backup_import_sections), color = onSurfaceDim, style = MaterialTheme.typography.bodySmall)
        },
    )
}
