/*
 * Pairs a guide selection seed with the parental control level, leaving both unchanged.
 */
package com.bririro.app.ui.screens.epg

internal fun combineGuideSelectionState(
    seed: GuideSelectionSeed,
    parentalControlLevel: Int
): Pair<GuideSelectionSeed, Int> = seed to parentalControlLevel
