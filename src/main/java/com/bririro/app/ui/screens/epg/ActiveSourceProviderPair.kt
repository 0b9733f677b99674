/*
 * Uses the explicit active source when present; otherwise builds a ProviderSource from the
 * provider's id, and keeps the provider alongside.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Provider

internal fun Pair<com.bririro.domain.model.ActiveLiveSource?, Provider?>.pairActiveSource(): Pair<com.bririro.domain.model.ActiveLiveSource?, Provider?> {
    val activeSource = first ?: second?.id?.let { com.bririro.domain.model.ActiveLiveSource.ProviderSource(it) }
    return activeSource to second
}
