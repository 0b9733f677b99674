/*
 * Packs three preset slot lists, the mode name and the centered-layout flag into the triple
 * PresetsCollector reads.
 */
package com.bririro.app.ui.screens.multiview

internal class PresetsCombineLambda() : suspend (List<Long?>, List<Long?>, List<Long?>, String?, Boolean) -> Triple<List<List<Long?>>, String?, Boolean> {
    override suspend fun invoke(preset1: List<Long?>, preset2: List<Long?>, preset3: List<Long?>, performanceMode: String?, centerTwoSlotLayout: Boolean): Triple<List<List<Long?>>, String?, Boolean> {
        // List order fixes preset indices: preset1 is index 0.
        return Triple(listOf(preset1, preset2, preset3), performanceMode, centerTwoSlotLayout)
    }
}
