package com.bririro.domain.manager

import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.preferences.verifyParentalPin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * The categories unlocked with the parental PIN. Unlocks last until the app closes or the source
 * is switched; they are never stored.
 */
class ParentalControlManager(private val preferencesRepository: PreferencesRepository) {
    private val unlockedCategoryIds = MutableStateFlow<Map<Long, Set<String>>>(emptyMap())

    fun unlockedCategoriesForProvider(providerId: Long): Flow<Set<String>> =
        unlockedCategoryIds.map { it[providerId].orEmpty() }.distinctUntilChanged()

    fun unlockCategory(providerId: Long, categoryId: Long) =
        unlockedCategoryIds.update { it + (providerId to (it[providerId].orEmpty() + categoryId.toString())) }

    fun clearUnlockedCategories(providerId: Long) = unlockedCategoryIds.update { it - providerId }

    /** The PIN that Settings stored. */
    suspend fun verifyPin(pin: String): Boolean {
        val (hash, salt) = preferencesRepository.getParentalPin()
        return verifyParentalPin(pin, hash, salt)
    }
}
