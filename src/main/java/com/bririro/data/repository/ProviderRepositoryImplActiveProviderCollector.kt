/*
 * Adapts a flow collector so each emitted value is cast to a nullable ProviderEntity, mapped
 * through toPublicDomain and forwarded, with null forwarded as null.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProviderEntity
import kotlinx.coroutines.flow.FlowCollector

public class ProviderRepositoryImplActiveProviderCollector<T>(private val collector: FlowCollector<Any?>, private val repository: ProviderRepositoryImpl) : FlowCollector<Any?> {
   public override suspend fun emit(value: Any?) {
      collector.emit((value as ProviderEntity?)?.let(repository::toPublicDomain))
   }
}
