/*
 * Wraps a search flow so each emission passes through SafeSearchCollector; a SQLiteException while
 * collecting ends the source, logs a warning with the raw query, then emits everything from
 * fallback() instead.
 */
package com.bririro.data.repository

import android.database.sqlite.SQLiteException
import android.util.Log
import com.bririro.data.local.entity.ChannelBrowseEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

// Uses the fallback search when the FTS query returns nothing or fails.
internal fun safeSearchFlow(
    source: Flow<List<ChannelBrowseEntity>>,
    rawQuery: String,
    fallback: () -> Flow<List<ChannelBrowseEntity>>
): Flow<List<ChannelBrowseEntity>> = flow {
    try {
        source.collect(SafeSearchCollector(this, fallback))
    } catch (error: SQLiteException) {
        Log.w(
            "ChannelRepository",
            "FTS channel search failed for query '$rawQuery'; using LIKE-only search",
            error
        )
        // Lists already emitted downstream before the failure stay delivered, and the fallback
        // results follow them.
        emitAll(fallback())
    }
}
