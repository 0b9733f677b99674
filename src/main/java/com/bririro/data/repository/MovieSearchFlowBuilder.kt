/*
 * Relays each list from the source flow to the collector; if collecting the source throws
 * SQLiteException, it switches to the flow returned by fallback and emits all of that flow's lists
 * instead.
 */
package com.bririro.data.repository

import android.database.sqlite.SQLiteException
import android.util.Log

import com.bririro.data.local.entity.MovieBrowseEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class MovieSearchFlowBuilder(
    private val source: Flow<List<MovieBrowseEntity>>,
    private val rawQuery: String,
    private val fallback: () -> Flow<List<MovieBrowseEntity>>
) {

    /**
     * Lists emitted before a failure are already delivered, so downstream may see source results
     * followed by fallback results.
     */
    suspend operator fun invoke(collector: FlowCollector<List<MovieBrowseEntity>>) {
        try {
            source.collect { entities ->
                if (entities.isEmpty()) {
                    collector.emit(emptyList())
                } else {
                    collector.emit(entities)
                }
            }
        } catch (e: SQLiteException) {
            // FTS query failed; fall back to the plain LIKE search
            Log.w("MovieRepository", "FTS movie search failed for queryLength=${rawQuery.length}; using LIKE-only search", e)
            // fallback is invoked only after the failure, so its flow is built only when it is
            // needed.
            collector.emitAll(fallback())
        }
    }

}
