/*
 * Forwards each emitted provider's id to the downstream collector, or null when the provider is
 * null.
 */
package com.bririro.app.ui.screens.settings

import com.bririro.domain.model.Provider
import kotlinx.coroutines.flow.FlowCollector

class ProviderIdCollector(
    private val downstream: FlowCollector<Long?>
) : FlowCollector<Provider?> {
    override suspend fun emit(value: Provider?) {
        downstream.emit(value?.id)
    }
}
