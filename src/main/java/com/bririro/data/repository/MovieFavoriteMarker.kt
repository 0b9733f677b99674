/*
 * Returns the movies in input order, copying only those whose id appears among the favorites'
 * contentId values with isFavorite set to true.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.domain.model.Movie

internal class MovieFavoriteMarker {
    suspend operator fun invoke(
        movies: List<Movie>,
        favorites: List<FavoriteEntity>
    ): List<Movie> {
        // Building a set gives constant-time lookups per movie.
        val favoriteIds = favorites.map { it.contentId }.toSet()
        return movies.map { movie ->
            if (movie.id in favoriteIds) movie.copy(isFavorite = true) else movie
        }
    }
}
