/*
 * Stores combined M3U profiles and their ordered members through the DAO, and keeps the chosen
 * live source as a single string in the app's DataStore. The profiles flow joins profile rows with
 * member rows. getCombinedCategories and getCombinedChannelCount watch one profile's enabled
 * member ids and merge each member's category flow from ChannelRepositoryImpl. Member edits that
 * read before they write hold a mutex, so two of them cannot interleave. Deleting a profile also
 * clears the active source when that source pointed to it.
 */
package com.bririro.data.repository

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.bririro.data.local.dao.CombinedM3uProfileDao
import com.bririro.data.local.entity.CombinedM3uProfileEntity
import com.bririro.data.local.entity.CombinedM3uProfileMemberEntity
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.preferences.dataStore
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Category
import com.bririro.domain.model.CombinedCategory
import com.bririro.domain.model.CombinedM3uProfile
import com.bririro.domain.model.CombinedM3uProfileMember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Combined M3U profiles (several M3U providers shown as one live source) and the live source the
 * user chose last: a provider or a profile.
 */
class CombinedM3uRepository(
    private val dao: CombinedM3uProfileDao,
    private val channelRepository: ChannelRepositoryImpl,
    private val preferencesRepository: PreferencesRepository,
) {
    /**
     * Holds the encoded source string that activeLiveSource reads and setActiveLiveSource writes.
     */
    private val activeSourceKey = stringPreferencesKey("active_live_source")

    // Member changes read the members and write them back, so one runs at a time.
    private val membersMutex = Mutex()

    val profiles: Flow<List<CombinedM3uProfile>> = combine(dao.observeProfiles(), dao.observeMembers()) { profiles, members ->
        val byProfile = members.groupBy { it.profileId }
        profiles.map { it.toDomain(byProfile[it.id].orEmpty()) }
    }

    /**
     * The profile and its members are two separate reads; the result is null when the profile row
     * does not exist.
     */
    suspend fun getProfile(id: Long): CombinedM3uProfile? = dao.getProfile(id)?.toDomain(dao.getMembers(id))

    /** The live categories of the profile's enabled members, by name, with their counts (without each member's All Channels). */
    fun getCombinedCategories(profileId: Long): Flow<List<CombinedCategory>> =
        membersCategories(profileId) { lists -> lists.flatMap { it.drop(1) }.sortedBy { it.name }.map(::CombinedCategory) }

    /** The channels of the profile's enabled members, those in no category too: the count of its All Channels. */
    fun getCombinedChannelCount(profileId: Long): Flow<Int> = membersCategories(profileId) { lists -> lists.sumOf { it.first().count } }

    /**
     * Only the list of enabled member provider ids is watched, so distinctUntilChanged stops a
     * rename or another profile's change from restarting the category flows. With no enabled
     * member, transform gets an empty list at once: no categories and a count of 0. Callers use
     * drop(1) and first(), which rely on each getCategories list starting with All Channels.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> membersCategories(profileId: Long, transform: (List<List<Category>>) -> T): Flow<T> =
        profiles.map { all -> all.firstOrNull { it.id == profileId }?.members.orEmpty().filter { it.enabled }.map { it.providerId } }
            .distinctUntilChanged()
            .flatMapLatest { ids ->
                if (ids.isEmpty()) flowOf(transform(emptyList()))
                else combine(ids.map(channelRepository::getCategories)) { lists -> transform(lists.toList()) }
            }

    /** Stored as "provider:<id>" or "combined:<id>"; null when nothing was chosen. */
    val activeLiveSource: Flow<ActiveLiveSource?> = preferencesRepository.context.dataStore.data.map { prefs ->
        val (kind, id) = prefs[activeSourceKey]?.split(':')?.takeIf { it.size == 2 } ?: return@map null
        // A value without exactly one colon, or with a non-numeric id, reads as no choice.
        val value = id.toLongOrNull() ?: return@map null
        // Every kind other than "combined" is read as a provider; for example, "provider:12" gives
        // ProviderSource(12).
        if (kind == "combined") ActiveLiveSource.CombinedM3uSource(value) else ActiveLiveSource.ProviderSource(value)
    }.distinctUntilChanged()

    /**
     * Runs the DataStore edit on the IO dispatcher. A null source removes the key, so
     * activeLiveSource then emits null.
     */
    suspend fun setActiveLiveSource(source: ActiveLiveSource?) = withContext<Unit>(Dispatchers.IO) {
        preferencesRepository.context.dataStore.edit { prefs ->
            when (source) {
                is ActiveLiveSource.CombinedM3uSource -> prefs[activeSourceKey] = "combined:${source.profileId}"
                is ActiveLiveSource.ProviderSource -> prefs[activeSourceKey] = "provider:${source.providerId}"
                null -> prefs.remove(activeSourceKey)
            }
        }
    }

    /**
     * The name is trimmed before the insert, and the DAO's insert result is returned.
     */
    suspend fun createProfile(name: String): Long = dao.insertProfile(CombinedM3uProfileEntity(name = name.trim()))

    suspend fun renameProfile(id: Long, name: String) = dao.rename(id, name.trim())

    suspend fun deleteProfile(id: Long) {
        dao.deleteProfile(id)
        // Checked after the rows are deleted, and only a source that pointed to this profile is
        // cleared.
        if (activeLiveSource.first() == ActiveLiveSource.CombinedM3uSource(id)) setActiveLiveSource(null)
    }

    /**
     * A new member goes to the end, with its position equal to the current member count; a third
     * provider gets position 2. A provider already in the profile is left untouched.
     */
    suspend fun addProvider(profileId: Long, providerId: Long) = membersMutex.withLock {
        val members = dao.getMembers(profileId)
        if (members.none { it.providerId == providerId }) {
            dao.upsertMembers(listOf(CombinedM3uProfileMemberEntity(profileId, providerId, members.size)))
        }
    }

    /**
     * Runs without the mutex, and the other members keep their stored positions.
     */
    suspend fun removeProvider(profileId: Long, providerId: Long) = dao.deleteMember(profileId, providerId)

    /**
     * Rewrites only the matching member; for a provider not in the profile the upsert list is
     * empty.
     */
    suspend fun setProviderEnabled(profileId: Long, providerId: Long, enabled: Boolean) = membersMutex.withLock {
        dao.upsertMembers(dao.getMembers(profileId).filter { it.providerId == providerId }.map { it.copy(enabled = enabled) })
    }

    /** Swaps the provider with its neighbour above or below; at either end nothing moves. */
    suspend fun moveProvider(profileId: Long, providerId: Long, moveUp: Boolean) = membersMutex.withLock {
        val members = dao.getMembers(profileId).toMutableList()
        val index = members.indexOfFirst { it.providerId == providerId }
        val target = if (moveUp) index - 1 else index + 1
        // An unknown provider (index -1) or a move past either end returns without writing
        // anything.
        if (index < 0 || target !in members.indices) return@withLock
        // The right side is read before also assigns, so the two entries swap without a temporary.
        // Moving B up in [A, B, C] takes index 1 and target 0 and gives [B, A, C].
        members[index] = members[target].also { members[target] = members[index] }
        // Every member's position is rewritten as its list index, not only the two swapped
        // members'.
        dao.upsertMembers(members.mapIndexed { position, member -> member.copy(position = position) })
    }

    /** A deleted provider leaves every profile. */
    suspend fun onProviderDeleted(providerId: Long) = dao.deleteMembersOfProvider(providerId)

    /**
     * Members are ordered by position for the domain model, which keeps only provider id and
     * enabled flag.
     */
    private fun CombinedM3uProfileEntity.toDomain(members: List<CombinedM3uProfileMemberEntity>) =
        CombinedM3uProfile(id, name, members.sortedBy { it.position }.map { CombinedM3uProfileMember(it.providerId, it.enabled) })
}
