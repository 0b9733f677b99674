/*
 * Turns each combined presets emission into a new UI state on the view model. The mode name is
 * resolved to a policy using the detected tier, the runtime active slot limit is recomputed, and
 * preset entries and telemetry are rebuilt. lastPerformanceMode and runtimeActiveSlotLimit stay on
 * the view model, so each emission depends on the one before it.
 */
package com.bririro.app.ui.screens.multiview

import kotlinx.coroutines.flow.FlowCollector

internal class PresetsCollector(private val viewModel: MultiViewViewModel) : FlowCollector<Triple<List<List<Long?>>, String?, Boolean>> {
    override suspend fun emit(value: Triple<List<List<Long?>>, String?, Boolean>): Unit {
        val presets: List<List<Long?>> = value.first
        val performanceModeName: String? = value.second
        // Unknown or missing mode names fall back to AUTO
        val performanceMode: MultiViewPerformanceMode = if (performanceModeName != null) {
            // Matching is by exact enum name, so a name differing only in case also falls back to
            // AUTO.
            MultiViewPerformanceMode.entries.firstOrNull { it.name == performanceModeName } ?: MultiViewPerformanceMode.AUTO
        } else {
            MultiViewPerformanceMode.AUTO
        }
        val policy: MultiViewPerformancePolicyUiModel = viewModel.resolvePolicy(performanceMode, viewModel.detectedTier)
        // The first emission, with no previous mode, never counts as a change.
        val modeChanged: Boolean = (viewModel.lastPerformanceMode != null) && (viewModel.lastPerformanceMode != performanceMode)
        viewModel.lastPerformanceMode = performanceMode
        // A mode change outside SEVERE or CRITICAL thermal status resets the limit to the policy
        // maximum; otherwise the current limit is clamped, e.g. 5 with maxActiveSlots 4 gives 4,
        // and 0 gives 1.
        viewModel.runtimeActiveSlotLimit = if (modeChanged && viewModel.thermalStatus != MultiViewThermalStatus.SEVERE && viewModel.thermalStatus != MultiViewThermalStatus.CRITICAL) {
            policy.maxActiveSlots
        } else {
            viewModel.runtimeActiveSlotLimit.coerceAtLeast(1).coerceAtMost(policy.maxActiveSlots)
        }
        // Presets are labeled from one, so index 0 becomes "Preset 1".
        viewModel._uiState.value = viewModel._uiState.value.copy(
            centerTwoSlotLayout = value.third,
            presets = presets.mapIndexed { index, slots -> MultiViewPresetUiModel(index, "Preset ${index + 1}", slots.isNotEmpty(), slots.size) },
            pinnedAudioSlotIndex = viewModel.pinnedAudioSlotIndex,
            performancePolicy = policy,
            telemetry = viewModel._uiState.value.telemetry.copy(
                activeSlotLimit = viewModel.runtimeActiveSlotLimit,
                thermalStatus = viewModel.thermalStatus,
                recommendation = viewModel.buildTelemetryRecommendation(
                    activeSlotLimit = viewModel.runtimeActiveSlotLimit,
                    thermalStatus = viewModel.thermalStatus,
                    lowMemory = false,
                    cpuCoreCount = 0,
                    policy = policy
                )
            )
        )
    }
}
