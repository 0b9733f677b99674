/*
 * Takes each list of program rows for a channel and picks the program airing at the shifted time
 * and the one after it. It emits both as a pair, shifted by the offset, and either side may be
 * null.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Program
import kotlinx.coroutines.flow.FlowCollector

internal class NowAndNextMapCollector(
        private val downstream: FlowCollector<Pair<Program?, Program?>>,
        private val offsetNow: Long,
        private val repository: EpgRepositoryImpl,
        private val offsetMs: Long,
    ) : FlowCollector<List<ProgramBrowseEntity>> {
        override suspend fun emit(entities: List<ProgramBrowseEntity>) {
            val programs = entities.map { it.toDomain() }
            // The start is inclusive and the end is exclusive, so a program ending exactly at
            // offsetNow is not current. The first match in list order wins.
            val current = programs.firstOrNull {
                it.startTime <= offsetNow && it.endTime > offsetNow
            }
            // The next program starts once the current one ends, or from now if nothing is airing
            val nextStart = current?.endTime ?: offsetNow
            // Example: if current runs from 20:00 to 21:00, next is the first row starting at or
            // after 21:00, even if a gap follows.
            val next = programs.firstOrNull {
                it.startTime >= nextStart && it != current
            }
            downstream.emit(
                Pair(
                    current?.let { repository.shifted(it, offsetMs) },
                    next?.let { repository.shifted(it, offsetMs) }
                )
            )
        }
    }
