/*
 * Deletes one provider's stored data in a fixed order (programs, channels, movies, series, then
 * the provider record) and reports progress before each step. completedWeight is a counter owned
 * by the caller, and each step adds its weight to it after deleting. If totalWeight is the four
 * counts plus 200, the counter ends exactly at totalWeight.
 */
package com.bririro.data.repository

import com.bririro.domain.repository.ProviderDeleteProgress
import kotlin.jvm.internal.Ref

internal suspend fun ProviderRepositoryImpl.deleteProvider(
    programCount: Int,
    id: Long,
    channelCount: Int,
    movieCount: Int,
    seriesCount: Int,
    completedWeight: Ref.IntRef,
    totalWeight: Int,
    onProgress: (ProviderDeleteProgress) -> Unit
) {
    // Empty categories get no progress message, but their delete still runs.
    if (programCount > 0) {
        reportProgress(
            onProgress = onProgress,
            completedWeight = completedWeight,
            totalWeight = totalWeight,
            detail = "Removing $programCount guide entries..."
        )
    }
    programDao.deleteByProvider(id)
    // The weight is added after the delete, so each report shows only finished work: with 500
    // programs and 100 channels, the channels message is sent at 500.
    completedWeight.element += programCount
    if (channelCount > 0) {
        reportProgress(
            onProgress = onProgress,
            completedWeight = completedWeight,
            totalWeight = totalWeight,
            detail = "Removing $channelCount channels..."
        )
    }
    channelDao.deleteByProvider(id)
    completedWeight.element += channelCount
    if (movieCount > 0) {
        reportProgress(
            onProgress = onProgress,
            completedWeight = completedWeight,
            totalWeight = totalWeight,
            detail = "Removing $movieCount movies..."
        )
    }
    movieDao.deleteByProvider(id)
    completedWeight.element += movieCount
    if (seriesCount > 0) {
        reportProgress(
            onProgress = onProgress,
            completedWeight = completedWeight,
            totalWeight = totalWeight,
            detail = "Removing $seriesCount series..."
        )
    }
    seriesDao.deleteByProvider(id)
    completedWeight.element += seriesCount
    // This report always runs, even when every count is zero.
    reportProgress(
        onProgress = onProgress,
        completedWeight = completedWeight,
        totalWeight = totalWeight,
        detail = "Removing provider record..."
    )
    providerDao.delete(id)
    // The provider record itself counts as a fixed weight of 200.
    completedWeight.element += 200
}
