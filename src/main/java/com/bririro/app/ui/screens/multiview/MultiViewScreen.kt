/*
 * Draws the split-screen player and the dialog that plans which channels go into it.
 * MultiViewScreen starts slot playback once per view model, shows a load and a save button for
 * each preset, lays the slots out in rows, and gives each tile the render view of that slot's
 * player engine. When a tile gains focus it tells the view model, which uses this to decide which
 * slot is heard. MultiViewPlannerDialog edits the channel list in the shared MultiViewManager
 * directly, and the screen reads that same list when its slots start.
 */
package com.bririro.app.ui.screens.multiview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Button
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.domain.model.Channel
import com.bririro.player.PlayerSurfaceResizeMode

/** The split screen: each planned channel plays in its own slot, through its own engine. */
@Composable
fun MultiViewScreen(viewModel: MultiViewViewModel) {
    // Recomposes on every new MultiViewUiState.
    val state by viewModel.uiState.collectAsState()
    // Keyed on the view model, so slots start once for each view model instance and not on every
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.startSlots() }
    Column(Modifier.fillMaxSize().background(AppColors.canvas).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each preset gets a load button, disabled when the preset holds no channels, and a
            // save button numbered from 1.
            state.presets.forEach { preset ->
                OutlinedButton(onClick = { viewModel.loadPreset(preset.index) }, enabled = preset.hasChannels) { Text(preset.label) }
                Button(onClick = { viewModel.savePreset(preset.index) }) {
                    Text(stringResource(R.string.multiview_preset_save, preset.index + 1))
                }
            }
            // Shown only when the view model has a thermal, memory or limit warning.
            state.telemetry.recommendation?.let { Text(it, color = AppColors.warning) }
        }
        // visible only decides the centred case. Otherwise all slots are chunked, empty ones
        // included, so four slots make two rows of two.
        val visible = state.slots.filter { it.channel != null }
        // Two slots share one row, centred when the setting asks for it; more slots fill a 2x2 grid.
        val rows = if (visible.size == 2 && state.centerTwoSlotLayout) listOf(visible) else state.slots.chunked(2)
        // Each row takes an equal share of the column's height.
        rows.forEach { row ->
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                // Tiles split their row's width equally.
                row.forEach { slot -> MultiViewSlotTile(slot, state, viewModel, Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun MultiViewSlotTile(slot: MultiViewSlot, state: MultiViewUiState, viewModel: MultiViewViewModel, modifier: Modifier) {
    // Focus entering a tile makes that slot the focused one. Unless another slot is pinned, this
    // is also the slot that is heard.
    Box(modifier.fillMaxSize().background(AppColors.surface).onFocusChanged { if (it.hasFocus) viewModel.focusSlot(slot.index) }) {
        val engine = slot.playerEngine
        if (engine != null) {
            // A new engine for the slot re-creates the AndroidView. onRelease hands the old view
            // back to the engine it came from.
            key(engine) {
                AndroidView(
                    factory = { engine.createRenderView(it, PlayerSurfaceResizeMode.FIT, null) },
                    onRelease = { engine.releaseRenderView(it) },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Column(Modifier.padding(8.dp)) {
            Text(
                when {
                    // Text priority: an empty slot label, then the engine's error message or a
                    // generic stream error, then the channel title.
                    slot.channel == null -> stringResource(R.string.multiview_empty_slot)
                    slot.hasError -> slot.errorMessage ?: stringResource(R.string.multiview_stream_error)
                    else -> slot.title
                },
                color = AppColors.textPrimary,
            )
            if (slot.channel != null) {
                // Tapping the pinned slot's button again unpins it. The badge text marks the slot
                // currently pinned.
                OutlinedButton(onClick = { viewModel.togglePinnedAudio(slot.index) }) {
                    Text(
                        stringResource(
                            if (state.pinnedAudioSlotIndex == slot.index) R.string.multiview_audio_pinned_badge else R.string.multiview_pin_audio,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Plans the split screen from Home: the seed channel goes into the slot picked for it, and the
 * split screen opens once a slot holds a channel.
 */
@Composable
fun MultiViewPlannerDialog(
    seedChannel: Channel?,
    multiViewViewModel: MultiViewViewModel,
    onDismiss: () -> Unit,
    onOpenMultiView: () -> Unit,
) {
    // Reads the same MultiViewManager as the screen, so the dialog's changes become the plan
    // startSlots later reads.
    val channels by multiViewViewModel.multiViewManager.channels.collectAsState()
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.background(AppColors.surfaceElevated).padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.multiview_planner_title), color = AppColors.textPrimary)
            // The prompt differs depending on whether a channel was passed in to place.
            Text(
                stringResource(if (seedChannel != null) R.string.multiview_planner_pick_slot else R.string.multiview_planner_slot_hint),
                color = AppColors.textSecondary,
            )
            channels.forEachIndexed { index, channel ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Puts the seed channel into the picked slot, replacing what was there.
                    // Without a seed, the click does nothing.
                    Button(onClick = { if (seedChannel != null) multiViewViewModel.multiViewManager.setChannel(index, seedChannel) }) {
                        Text(stringResource(R.string.multiview_slot_label, index + 1, channel?.name ?: stringResource(R.string.multiview_empty_slot)))
                    }
                    if (channel != null) {
                        // Clears just this slot back to empty.
                        OutlinedButton(onClick = { multiViewViewModel.multiViewManager.setChannel(index, null) }) {
                            Text(stringResource(R.string.multiview_remove_slot))
                        }
                    }
                }
            }
            // Launching needs at least one slot with a channel.
            val canLaunch = channels.any { it != null }
            Button(onClick = onOpenMultiView, enabled = canLaunch) {
                Text(stringResource(if (canLaunch) R.string.multiview_planner_launch else R.string.multiview_planner_launch_disabled))
            }
        }
    }
}
