/*
 * Converts an item to a channel and emits it; null conversions are skipped.
 */
package com.bririro.data.remote.stalker

import com.bririro.domain.model.Channel

internal suspend fun StalkerProvider.emitLiveChannel(
    item: StalkerItemRecord,
    onChannel: suspend (Channel) -> Unit
) {
    toChannel(item)?.let { onChannel(it) }
}
