/*
 * Runs as an extension on the downstream collector, so primary results and any fallback results
 * reach the same collector.
 */
package com.bririro.data.repository

import android.database.sqlite.SQLiteException
import android.util.Log

import com.bririro.data.local.entity.SeriesBrowseEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Emits the FTS results; if the FTS query fails, switches to the fallback search flow.
internal suspend fun FlowCollector<List<SeriesBrowseEntity>>.safeSeriesSearchFlow(
    source: Flow<List<SeriesBrowseEntity>>,
    rawQuery: String,
    fallback: () -> Flow<List<SeriesBrowseEntity>>
) {
    try {
        // Lists emitted before a failure stay delivered, and the fallback's lists follow them.
        source.collect(SafeSeriesSearchCollector(this))
    } catch (error: SQLiteException) {
        // Only the query length is logged, never the query text.
        Log.w(
            "SeriesRepository",
            "FTS series search failed for queryLength=${rawQuery.length}; using LIKE-only search",
            error
        )
        emitAll(fallback())
    }
}
