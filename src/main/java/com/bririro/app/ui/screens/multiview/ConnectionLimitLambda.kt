/*
 * Maps a provider and flag to the connection cap to enforce, null meaning none.
 */
package com.bririro.app.ui.screens.multiview

import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType

internal class ConnectionLimitLambda() : suspend (Provider?, Boolean) -> Int? {
    override suspend fun invoke(provider: Provider?, respectProviderLimit: Boolean): Int? {
        // A maxConnections of 0 or less becomes 1; a null maxConnections or another provider type
        // gives null.
        if (!respectProviderLimit || provider == null) return null
        // Only Xtream Codes providers impose a connection limit
        return provider.takeIf { it.type == ProviderType.XTREAM_CODES }?.maxConnections?.coerceAtLeast(1)
    }
}
