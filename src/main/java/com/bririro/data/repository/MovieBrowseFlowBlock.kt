/*
 * Builds a suspend block meant to run as the body of a flow builder that streams one page of
 * movies for a provider, or for one category of it. With a category, it first waits for the
 * repository to make sure that category is loaded, allowing a network refresh. It then reads the
 * first cached page from the DAO, keeps it in step with the parental control level, and maps each
 * list to domain movies.
 */
package com.bririro.data.repository

import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.LibraryBrowseQuery
import com.bririro.domain.model.Movie
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

/** Loads the category first when one is given, then emits the locally cached page filtered by parental control level. */
internal fun MovieBrowseFlowBlock(
    categoryId: Long?,
    repository: com.bririro.data.repository.MovieRepositoryImpl,
    query: LibraryBrowseQuery,
    fetchLimit: Int
): suspend kotlinx.coroutines.flow.FlowCollector<List<Movie>>.() -> Unit {
    // The block runs with the collector as receiver, so nothing here executes until a flow built
    // from it is collected.
    return {
        if (categoryId != null) {
            // This suspends before any emission, so collectors see nothing until it returns, and
            // an exception here ends the block with no page emitted.
            repository.ensureXtreamCategoryLoaded(
                providerId = query.providerId,
                categoryId = categoryId,
                byCategory = true,
                allowNetworkRefresh = true,
                targetCount = fetchLimit
            )
        }

        val localFlow =
            if (categoryId == null) {
                repository.movieDao.getByProviderPage(
                    providerId = query.providerId,
                    limit = fetchLimit,
                    offset = 0
                )
            } else {
                repository.movieDao.getByCategoryPage(
                    providerId = query.providerId,
                    categoryId = categoryId,
                    limit = fetchLimit,
                    offset = 0
                )
            }

        // Combine waits for both sources to emit once, then re-emits whenever either changes: at
        // level 3, user-protected entries drop out, while at level 2 all are kept.
        val protectedFlow = combine(
            localFlow,
            repository.preferencesRepository.parentalControlLevel
        ) { entities, level ->
            if (level >= 3) entities.filter { !it.isUserProtected } else entities
        }
        // The emitAll call suspends for as long as the combined flow stays active.
        protectedFlow.map { it.map { entity -> entity.toDomain() } }.let { emitAll(it) }
    }
}
