/*
 * Runs one step of queued Stalker catalog indexing for a provider. During active playback it only
 * reschedules itself; otherwise it loads and decrypts the provider, picks one content section and
 * indexes a slice of that section's categories. When no section is due, it either schedules a
 * retry or moves on to EPG scheduling. Failures are stored on the index job and returned as an
 * error, while a clean step schedules the next catalog step and then EPG.
 */
package com.bririro.data.sync

import android.util.Log
import com.bririro.data.mapper.toDomain
import com.bririro.data.remote.stalker.StalkerTrafficCoordinator
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import kotlinx.coroutines.CancellationException
import java.io.IOException

internal suspend fun SyncManager.processQueuedStalkerIndexJob(
    providerId: Long,
    force: Boolean,
    section: ContentType?,
    maxCategoriesPerSection: Int?,
    onProgress: (String) -> Unit,
): Result<Unit> {
    // A positive deferral means playback is active; for example, 1500 ms becomes a 2 second
    // reschedule, and this run reports success without fetching.
    val playbackDeferralMs = StalkerTrafficCoordinator.deferCatalogFetchMillis(providerId)
    if (playbackDeferralMs > 0L) {
        Log.i(TAG, "Deferring Stalker catalog work for provider $providerId because playback is active.")
        // Reschedule after playback, rounding the delay up to whole seconds.
        scheduleStalkerIndexSync(
            providerId,
            null,
            force,
            ((playbackDeferralMs + 999L) / 1000L).coerceAtLeast(1L),
        )
        return Result.success(Unit)
    }

    // A missing provider is the only case that returns an error before indexing starts.
    val entity = providerDao.getById(providerId)
        ?: return Result.error("Provider $providerId not found")
    if (entity.type != ProviderType.STALKER_PORTAL) {
        return Result.success(Unit)
    }

    val provider = entity.copy(password = credentialCrypto.decryptIfNeeded(entity.password)).toDomain()
    val stalkerProvider = createStalkerSyncProvider(provider)
    val now = System.currentTimeMillis()
    val nextStep = chooseNextStalkerCatalogSection(
        provider = provider,
        stalkerProvider = stalkerProvider,
        forcedSection = section,
        force = force,
        now = now,
    )
    val contentType = nextStep.contentType
    // A null section means nothing is due now: a positive retry delay schedules a non-forced
    // retry, and otherwise EPG scheduling is tried instead.
    if (contentType == null) {
        Log.i(TAG, "Stalker catalog worker skipped provider $providerId: ${nextStep.reason}")
        if (nextStep.retryDelaySeconds > 0L) {
            scheduleStalkerIndexSync(
                providerId,
                null,
                false,
                nextStep.retryDelaySeconds,
            )
        } else {
            scheduleStalkerEpgIfCatalogIdle(provider)
        }
        return Result.success(Unit)
    }
    Log.i(TAG, "Stalker catalog worker selected ${contentType.name} for provider $providerId: ${nextStep.reason}")

    val warnings = mutableListOf<String>()
    val failures = mutableListOf<Throwable>()
    var sawRetryableFailure = false

    // Only one section is indexed per run; maxCategoriesPerSection is raised to at least 1, and
    // null falls back to STALKER_INDEX_CATEGORY_SLICE_SIZE.
    runCatching {
        processStalkerSummaryIndexSection(
            provider = provider,
            stalkerProvider = stalkerProvider,
            section = contentType,
            targetCategoriesPerRun = maxCategoriesPerSection?.coerceAtLeast(1) ?: STALKER_INDEX_CATEGORY_SLICE_SIZE,
            emit = onProgress,
        )
    }.onFailure { error ->
        // A cancelled worker stops here rather than storing its cancellation as a failure.
        if (error is CancellationException) throw error
        // The failed job's nextRunAt is set to the failure time, and its status comes from
        // stalkerIndexFailureState.
        val failedAt = System.currentTimeMillis()
        val failureState = stalkerIndexFailureState(error)
        upsertXtreamIndexJob(
            providerId = providerId,
            section = contentType.name,
            status = failureState,
            nextRunAt = failedAt,
            finishedAt = failedAt,
            errorMessage = sanitizeThrowableMessage(error),
        )
        failures += error
        // Any state other than FAILED_PERMANENT counts as retryable.
        sawRetryableFailure = sawRetryableFailure || failureState != "FAILED_PERMANENT"
        warnings += "${contentType.name.lowercase().replaceFirstChar { it.titlecase() }} indexing failed: ${sanitizeThrowableMessage(error)}"
    }

    // A retryable failure is returned with an IOException, and any other failure with an
    // IllegalStateException; each wraps the first caught failure.
    if (warnings.isNotEmpty()) {
        return Result.error(
            warnings.first(),
            if (sawRetryableFailure) {
                IOException(warnings.joinToString("; "), failures.firstOrNull())
            } else {
                IllegalStateException(warnings.joinToString("; "), failures.firstOrNull())
            },
        )
    }

    // Next-step scheduling runs only after a section slice finishes without failure.
    scheduleNextStalkerCatalogStep(provider, stalkerProvider)
    scheduleStalkerEpgIfCatalogIdle(provider)
    return Result.success(Unit)
}
