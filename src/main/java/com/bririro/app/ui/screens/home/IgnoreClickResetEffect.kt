package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Effect for resetting ignoreNextClick after a delay.
 */
internal suspend fun ignoreClickResetEffect(ignoreNextClick: MutableState<Boolean>) {
    if (ignoreNextClick.value) {
        // If no click arrives within one second, the flag clears so a later real click still
        // works.
        delay(1000)
        ignoreNextClick.value = false
    }
}
