/*
 * Returns the given source, or a ProviderSource built from the provider's id when the source is
 * null, paired with the unchanged provider.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Provider

internal fun resolveActiveSource(
    activeSource: ActiveLiveSource?,
    activeProvider: Provider?
): Pair<ActiveLiveSource?, Provider?> {
    val source = activeSource ?: activeProvider?.id?.let { ActiveLiveSource.ProviderSource(it) }
    return source to activeProvider
}
