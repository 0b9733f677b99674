/*
 * Models a live startup target as either one provider or a profile with several providers, both
 * exposing their provider ids as a list.
 */
package com.bririro.app.navigation

internal sealed interface LiveStartupContext {
    val providerIds: List<Long>

    data class Provider(val providerId: Long) : LiveStartupContext {
        override val providerIds: List<Long> = listOf(providerId)
    }

    data class Combined(
        val profileId: Long,
        override val providerIds: List<Long>
    ) : LiveStartupContext
}
