/*
 * Waits 120 ms, then asks the requester to bring its target into view, discarding any failure that
 * is thrown.
 */
package com.bririro.app.ui.screens.provider

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

internal suspend fun scrollIntoViewAfterDelay(bringIntoViewRequester: BringIntoViewRequester) {
    delay(120)
    runCatching { bringIntoViewRequester.bringIntoView() }
}
