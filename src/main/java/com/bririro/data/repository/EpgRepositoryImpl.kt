/*
 * Serves guide programmes to the screens, with each stored time moved by the provider's EPG
 * time-shift preference. Each public flow starts from offsetMinutes and uses transformLatest, so a
 * new shift value cancels the running query and starts it again with the new offset. The transform
 * and collector classes named in each call receive this repository and reach programDao,
 * resolutionEngine, nowTicker, shifted and mapNowPlayingByChannel through its internal members.
 * getResolvedPrograms reads the shift only once, moves its window back by it before querying, then
 * moves every result forward.
 */
package com.bririro.data.repository

import com.bririro.data.epg.EpgResolutionEngine
import com.bririro.data.epg.resolveProgrammes
import com.bririro.data.local.dao.ProgramDao
import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.domain.model.Program
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

/**
 * The provider's guide as the screens see it: stored times moved by the provider's EPG time shift,
 * and now/next looked up again on every clock tick.
 */
@Suppress("UNCHECKED_CAST")
class EpgRepositoryImpl(
    internal val programDao: ProgramDao,
    private val preferencesRepository: PreferencesRepository,
    internal val resolutionEngine: EpgResolutionEngine,
) {
    /** The current time, once a minute, so now/next moves on while a screen stays open. */
    internal val nowTicker: Flow<Long> = flow {
        // The flow is cold, so each collector runs its own loop. The first time is emitted at
        // once, and the loop ends only when that collection is cancelled.
        while (true) {
            emit(System.currentTimeMillis())
            delay(60_000L)
        }
    }

    /**
     * The value is in minutes; callers multiply by 60_000 to get milliseconds, as
     * getResolvedPrograms does.
     */
    private fun offsetMinutes(providerId: Long): Flow<Int> = preferencesRepository.epgTimeShiftMinutes(providerId)

    /**
     * A zero offset returns the same instance without copying. For example, start 1_000_000 with
     * an offset of 30 minutes (1_800_000 ms) becomes 2_800_000, and a negative offset moves times
     * earlier.
     */
    internal fun shifted(program: Program, offsetMs: Long): Program =
        if (offsetMs == 0L) program else program.copy(startTime = program.startTime + offsetMs, endTime = program.endTime + offsetMs)

    /** The first airing programme of each of [channelIds] found in [entities]. */
    internal fun mapNowPlayingByChannel(
        channelIds: List<String>,
        entities: List<ProgramBrowseEntity>,
        offsetMs: Long,
    ): Map<String, Program> {
        // A set makes the per-entity membership test constant time.
        val wanted = channelIds.toSet()
        // Keeps the channels in the order of their first entity in entities, not in the order of
        // channelIds.
        val result = LinkedHashMap<String, Program>()
        for (entity in entities) {
            // The first entity seen for a channel wins and later ones are skipped, so the result
            // depends on the order of entities. Channels with no entity get no key.
            if (entity.channelId in wanted && entity.channelId !in result) {
                result[entity.channelId] = shifted(entity.toDomain(), offsetMs)
            }
        }
        return result
    }

    /**
     * The unchecked cast holds only while the transform emits nothing but Program? values.
     */
    fun getNowPlaying(providerId: Long, channelId: String): Flow<Program?> =
        offsetMinutes(providerId).transformLatest<Int, Any?>(GetNowPlayingFlatMapLatest(this, providerId, channelId)) as Flow<Program?>

    fun getNowAndNext(providerId: Long, channelId: String): Flow<Pair<Program?, Program?>> =
        offsetMinutes(providerId).transformLatest<Int, Any?>(GetNowAndNextFlatMapLatest(this, providerId, channelId)) as Flow<Pair<Program?, Program?>>

    /** Queried in chunks of 500 ids, under SQLite's limit of bound parameters. */
    fun getNowPlayingForChannels(providerId: Long, channelIds: List<String>): Flow<Map<String, Program>> =
        offsetMinutes(providerId).transformLatest(NowPlayingForChannelsTransform(this, channelIds.chunked(500), providerId, channelIds))

    fun getProgramsForChannel(providerId: Long, channelId: String, startTime: Long, endTime: Long): Flow<List<Program>> =
        offsetMinutes(providerId).transformLatest<Int, Any?> {
            // The transform gets this FlowCollector to emit into and the current shift in minutes.
            ProgramsForChannelTransform(this@EpgRepositoryImpl, providerId, channelId, startTime, endTime).transform(this, it)
        } as Flow<List<Program>>

    fun getProgramsForChannels(providerId: Long, channelIds: List<String>, startTime: Long, endTime: Long): Flow<List<Program>> =
        offsetMinutes(providerId).transformLatest<Int, Any?> {
            ProgramsForChannelsTransform(this@EpgRepositoryImpl, providerId, channelIds, startTime, endTime).transform(this, it)
        } as Flow<List<Program>>

    fun getProgramsByCategory(providerId: Long, categoryId: Long, startTime: Long, endTime: Long): Flow<List<Program>> =
        offsetMinutes(providerId).transformLatest<Int, Any?> {
            ProgramsByCategoryTransform(this@EpgRepositoryImpl, providerId, categoryId, startTime, endTime).transform(this, it)
        } as Flow<List<Program>>

    /** Titles containing [query], best matches first. */
    fun searchPrograms(
        providerId: Long,
        query: String,
        startTime: Long,
        endTime: Long,
        categoryId: Long? = null,
        limit: Int = 100,
    ): Flow<List<Program>> {
        val normalizedQuery = query.trim()
        // Backslash is escaped first, so the backslashes added before % and _ are not doubled;
        // "50%_off" becomes "50\%\_off". The transform receives both the escaped text and the
        // trimmed original.
        val escaped = normalizedQuery.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        return offsetMinutes(providerId).transformLatest<Int, Any?>(
            SearchProgramsTransformLatest(this, providerId, escaped, startTime, endTime, categoryId, limit, normalizedQuery),
        ) as Flow<List<Program>>
    }

    /**
     * The guide of [channelIds] in the window, keyed by each channel's lookup key, from the source
     * its mapping names (XMLTV first, then the provider's own), shifted like the other queries.
     */
    suspend fun getResolvedPrograms(providerId: Long, channelIds: List<Long>, startTime: Long, endTime: Long): Map<String, List<Program>> {
        // first() takes the shift as it is now, so the returned map does not follow later changes.
        // A shift of 30 gives 1_800_000 ms.
        val offsetMs = offsetMinutes(providerId).first() * 60_000L
        // Stored times are unshifted, so the window moves back before the query. With +30 minutes,
        // a 10:00–12:00 window queries 9:30–11:30, and shifted() moves each result forward again.
        return resolutionEngine.resolveProgrammes(channelIds, providerId, startTime - offsetMs, endTime - offsetMs)
            .mapValues { (_, programs) -> programs.map { shifted(it, offsetMs) } }
    }

    /**
     * Removes the provider's programmes, then its channel mappings, as two separate calls.
     */
    suspend fun onProviderDeleted(providerId: Long) {
        programDao.deleteByProvider(providerId)
        resolutionEngine.channelEpgMappingDao.deleteByProvider(providerId)
    }
}

/**
 * Wraps source so that each emitted list goes to NowAndNextMapCollector, together with both
 * offsets and the repository.
 */
internal fun NowAndNextMapFlow(
    source: Flow<List<ProgramBrowseEntity>>,
    offsetNow: Long,
    repository: EpgRepositoryImpl,
    offsetMs: Long,
): Flow<Pair<Program?, Program?>> = flow { source.collect(NowAndNextMapCollector(this, offsetNow, repository, offsetMs)) }

/**
 * Wraps source so that each emitted entity, or null, goes to NowPlayingMapCollector with the
 * offset.
 */
internal fun NowPlayingMapFlow(
    source: Flow<ProgramBrowseEntity?>,
    repository: EpgRepositoryImpl,
    offsetMs: Long,
): Flow<Program?> = flow { source.collect(NowPlayingMapCollector<Any>(this, repository, offsetMs)) }
