/*
 * The supported source kinds and a provider's status; Provider defaults to ACTIVE.
 */
package com.bririro.domain.model

enum class ProviderType { XTREAM_CODES, M3U, STALKER_PORTAL, JELLYFIN }

enum class ProviderStatus { ACTIVE, PARTIAL, ERROR }
