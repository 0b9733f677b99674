/*
 * Suspends for 120 ms and then calls bringIntoView, and runCatching catches and drops any
 * exception the request throws.
 */
package com.bririro.app.ui.screens.provider

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

private suspend fun scrollIntoViewAfterDelayFromSecond(bringIntoViewRequester: BringIntoViewRequester) {
    delay(120)
    runCatching { bringIntoViewRequester.bringIntoView() }
}
