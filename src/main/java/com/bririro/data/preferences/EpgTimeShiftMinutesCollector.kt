/*
 * Turns each map of EPG shifts per provider into this provider's shift in minutes, with 0 when the
 * map has no entry for it.
 */
package com.bririro.data.preferences

import kotlinx.coroutines.flow.FlowCollector

class EpgTimeShiftMinutesCollector(
    private val downstream: FlowCollector<Int>,
    private val providerId: Long
) : FlowCollector<Map<Long, Int>> {
    override suspend fun emit(value: Map<Long, Int>) {
        downstream.emit(value[providerId] ?: 0)
    }
}
