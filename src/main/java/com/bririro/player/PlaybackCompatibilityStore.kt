/*
 * Keeps success and failure counts per decoder and render surface as one JSON list in the app's
 * files directory. Every read and write holds one mutex, so the read-modify-write in record cannot
 * interleave with another call on the same instance.
 */
package com.bririro.player

import android.content.Context

import com.bririro.domain.model.PlaybackCompatibilityRecord
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * What playback has learned about decoders on render surfaces, kept in a file so every engine and
 * every later start reads the same records.
 */
class PlaybackCompatibilityStore(context: Context) {
    private val file = File(context.filesDir, "playback-compatibility.json")
    private val gson = Gson()
    private val mutex = Mutex()

    suspend fun records(): List<PlaybackCompatibilityRecord> = mutex.withLock { read() }

    suspend fun record(key: PlaybackCompatibilityRecord.Key, success: Boolean) = mutex.withLock {
        // The LinkedHashMap keeps the file's order: an updated key stays in place and a new key
        // goes last.
        val records = read().associateByTo(LinkedHashMap()) { it.key }
        val old = records[key] ?: PlaybackCompatibilityRecord(key)
        // For example, a record of 2 failures and 5 successes given success = false becomes 3
        // failures and 5 successes.
        records[key] = if (success) old.copy(successCount = old.successCount + 1) else old.copy(failureCount = old.failureCount + 1)
        withContext(Dispatchers.IO) { file.writeText(gson.toJson(records.values.toList())) }
    }

    suspend fun clear() = mutex.withLock { withContext(Dispatchers.IO) { file.delete() } }

    private suspend fun read(): List<PlaybackCompatibilityRecord> = withContext(Dispatchers.IO) {
        // A missing, empty or malformed file reads as no records instead of throwing.
        runCatching {
            gson.fromJson<List<PlaybackCompatibilityRecord>>(file.readText(), object : TypeToken<List<PlaybackCompatibilityRecord>>() {}.type)
        }.getOrNull().orEmpty()
    }
}
