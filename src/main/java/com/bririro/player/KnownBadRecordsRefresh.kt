/*
 * Applies compatibility lookup results to the engine, keeping only high-confidence known-bad
 * records and storing the decoder names and surface types they flag; results from a stale retry
 * generation are dropped.
 */
package com.bririro.player

import com.bririro.domain.model.PlaybackCompatibilityRecord
import com.bririro.player.playback.PlaybackCodecSelector

internal fun refreshKnownBadRecords(
    lookupGeneration: Long,
    engine: Media3PlayerEngine,
    records: List<PlaybackCompatibilityRecord>
) {
    if (lookupGeneration != engine.retryGeneration) {
        return
    }
    val actionableRecords = records.filter { record ->
        engine.isHighConfidenceKnownBad(record)
    }
    engine.knownBadDecoderNames = PlaybackCodecSelector.knownBadDecoderNames(actionableRecords)
    engine.knownBadSurfaceTypes = actionableRecords.mapTo(mutableSetOf()) { record -> record.key.surfaceType }
}
