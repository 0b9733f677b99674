/*
 * The kinds of content that favorites, history and logical group ids carry.
 */
package com.bririro.domain.model

enum class ContentType { LIVE, MOVIE, SERIES, SERIES_EPISODE }
