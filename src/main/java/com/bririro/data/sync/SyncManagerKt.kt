/*
 * Holds shared sync settings (batch and chunk sizes, timeouts, cooldowns, onboarding phase labels,
 * warning texts) and a generic helper that fetches records by id in bounded chunks and indexes
 * them by key.
 */
package com.bririro.data.sync

internal const val TAG = "SyncManager"

internal const val LIVE_CATEGORY_SEQUENTIAL_MODE_WARNING =
    "Live category sync downgraded to sequential mode after provider stress signals."

internal const val XTREAM_SQLITE_LOOKUP_CHUNK_SIZE = 900

internal const val XTREAM_FALLBACK_STAGE_BATCH_SIZE = 500

internal const val XTREAM_MOVIE_REQUEST_TIMEOUT_MILLIS = 60_000L

internal const val XTREAM_SERIES_REQUEST_TIMEOUT_MILLIS = 60_000L

/**
 * Evaluates to 21,600,000.
 */
internal const val XTREAM_AVOID_FULL_CATALOG_COOLDOWN_MILLIS = 6 * 60 * 60 * 1000L

internal const val XTREAM_ONBOARDING_PHASE_STARTING = "STARTING"

internal const val XTREAM_ONBOARDING_PHASE_FETCHING = "FETCHING"

internal const val XTREAM_ONBOARDING_PHASE_STAGED = "STAGED"

internal const val XTREAM_ONBOARDING_PHASE_RECOVERING = "RECOVERING"

internal const val XTREAM_ONBOARDING_PHASE_COMMITTING = "COMMITTING"

internal const val XTREAM_ONBOARDING_PHASE_COMPLETED = "COMPLETED"

internal const val XTREAM_ONBOARDING_PHASE_FAILED = "FAILED"

internal const val XTREAM_RECOVERY_ABORT_WARNING_SUFFIX =
    "recovery stopped early after repeated provider stress signals; keeping recovered results."

internal const val STALKER_WILDCARD_PAGE_SLICE_SIZE = 192

internal const val STALKER_INDEX_CATEGORY_SLICE_SIZE = 32

internal const val STALKER_MAX_PARALLEL_CATEGORY_FETCHES = 6

internal const val STALKER_PER_CHANNEL_RECORD_SANITY_CAP = 5_000

internal const val STALKER_GUIDE_PROGRAM_BATCH_SIZE = 500

internal const val STALKER_MIN_HEALTHY_EPG_PROGRAMS = 3

internal const val STALKER_CATEGORY_RETRY_BUDGET = 3

internal const val STALKER_RUNNING_JOB_STALE_MILLIS = 15 * 60_000L

internal const val STALKER_CATEGORY_RETRY_COOLDOWN_MILLIS = 5 * 60_000L

internal const val STALKER_MAX_SECTION_RUN_MILLIS = 4 * 60_000L

/**
 * Chunks are fetched one at a time, in order; ids that fetch does not return are simply absent
 * from the map.
 */
suspend fun <K, V> chunkedLookupById(
    ids: List<K>,
    chunkSize: Int,
    fetch: suspend (List<K>) -> List<V>,
    keySelector: (V) -> K
): Map<K, V> {
    // Empty input returns at once without calling fetch.
    if (ids.isEmpty()) return emptyMap()
    // Duplicates are dropped first, so each id is requested once; 2,000 distinct ids with
    // chunkSize 900 give fetches of 900, 900 and 200. chunkSize must be positive or chunked
    // throws, and results sharing a key keep the last one.
    return ids.distinct()
        .chunked(chunkSize)
        .flatMap { chunk -> fetch(chunk) }
        .associateBy(keySelector)
}
