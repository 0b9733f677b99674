/*
 * Passed as getId when saving a reorder, returning each movie's id.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.Movie

internal val saveReorderMovieIdSelector = Movie::id
