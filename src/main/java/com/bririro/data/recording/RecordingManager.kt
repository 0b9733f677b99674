/*
 * Keeps recording schedules in the schedule DAO and runs one coroutine per armed schedule, kept in
 * a map by schedule id, which waits for the start time, streams the URL into a .ts file until the
 * end time and writes the outcome back to the row. start runs at launch to re-arm stored rows,
 * scheduleRecording inserts and arms new ones, and cancelRecording cancels the job and marks the
 * row. A row moves from SCHEDULED to RECORDING, then to COMPLETED, FAILED or CANCELLED. When a
 * capture returns, a recurring schedule inserts its next occurrence as a new row and arms it.
 */
package com.bririro.data.recording

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.bririro.data.local.dao.RecordingScheduleDao
import com.bririro.data.local.dao.RecordingStorageDao
import com.bririro.data.local.entity.RecordingScheduleEntity
import com.bririro.data.local.entity.RecordingStorageEntity
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.model.RecordingRecurrence
import com.bririro.domain.model.RecordingRequest
import com.bririro.domain.model.RecordingStatus
import com.bririro.domain.model.Result
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the recording schedule and captures each live stream, from its start to its end, into a
 * file of the storage folder. A provider gives recordings as many connections at a time as the
 * concurrency setting allows, so more overlapping recordings of one provider conflict.
 */
class RecordingManager(
    private val context: Context,
    private val scheduleDao: RecordingScheduleDao,
    private val storageDao: RecordingStorageDao,
    private val okHttpClient: OkHttpClient,
    private val scope: CoroutineScope,
    private val preferencesRepository: PreferencesRepository,
) {
    /**
     * Jobs of armed schedules, keyed by schedule id. arm adds entries and removes its own when the
     * capture returns; cancelRecording removes and cancels them. A concurrent map, since launched
     * coroutines and callers touch it at the same time.
     */
    private val jobs = ConcurrentHashMap<Long, Job>()

    /** Schedules stored before the app was stopped are armed again; captures cut off count as failed. */
    fun start(): Job = scope.launch {
        // A row still in RECORDING here had its capture cut off when the process ended. That holds
        // only because no job of this instance exists yet, so start has to run before any
        // scheduleRecording, or a live capture's row would be marked failed.
        scheduleDao.getActive().forEach { schedule ->
            if (schedule.status == RecordingStatus.RECORDING) {
                scheduleDao.update(schedule.copy(status = RecordingStatus.FAILED, errorMessage = "The app stopped during the recording"))
            } else {
                // A schedule whose start has already passed is armed too. Its delay comes out
                // negative, and delay returns at once, so capturing begins immediately.
                arm(schedule)
            }
        }
    }

    /**
     * Maps the whole list again each time the DAO flow emits; the order is the one observeAll
     * gives.
     */
    fun observeRecordingItems(): Flow<List<RecordingItem>> = scheduleDao.observeAll().map { list -> list.map { it.toItem() } }

    /**
     * Which rows overlap is decided by the DAO query for this provider and interval;
     * scheduleRecording compares the count against the concurrency setting.
     */
    suspend fun getConflictingRecordings(startMs: Long, endMs: Long, providerId: Long): List<RecordingItem> =
        scheduleDao.getOverlapping(providerId, startMs, endMs).map { it.toItem() }

    /** Refuses a recording that overlaps as many others of its provider as may run at once, unless [allowConflicts]. */
    suspend fun scheduleRecording(request: RecordingRequest, allowConflicts: Boolean = false): Result<RecordingItem> {
        // The end is compared with the later of start and now. Example: for a 10:00 to 11:00
        // programme, asking at 11:05 fails and asking at 10:30 passes, so a programme already
        // under way can still be recorded.
        if (request.endTimeMs <= maxOf(request.startTimeMs, System.currentTimeMillis())) {
            return Result.error("The programme has already ended")
        }
        val conflicts = getConflictingRecordings(request.startTimeMs, request.endTimeMs, request.providerId)
        // Example: with a limit of 2, two overlapping recordings give 2 >= 2 and the request is
        // refused, while one overlap passes because the new one makes two streams. The setting is
        // read at each call, and allowConflicts skips only the refusal.
        if (conflicts.size >= preferencesRepository.maxConcurrentStreams.first() && !allowConflicts) {
            return Result.error("The recording conflicts with ${conflicts.size} other recording(s)")
        }
        val entity = RecordingScheduleEntity(
            providerId = request.providerId,
            channelId = request.channelId,
            channelName = request.channelName,
            streamUrl = request.streamUrl,
            programTitle = request.programTitle,
            startTimeMs = request.startTimeMs,
            endTimeMs = request.endTimeMs,
            recurrence = request.recurrence,
        )
        // The id returned by the insert goes into the copy. Capture's later updates and the jobs
        // key therefore refer to the stored row.
        val stored = entity.copy(id = scheduleDao.insert(entity))
        arm(stored)
        return Result.success(stored.toItem())
    }

    suspend fun cancelRecording(id: Long) {
        // The job is cancelled before the row is read. capture rethrows CancellationException, so
        // a cancelled capture skips its final status write and no next occurrence is armed.
        jobs.remove(id)?.cancel()
        val schedule = scheduleDao.getById(id) ?: return
        // Only SCHEDULED or RECORDING rows become CANCELLED; completed, failed or already
        // cancelled rows keep their status. An unknown id just ends here.
        if (schedule.status == RecordingStatus.SCHEDULED || schedule.status == RecordingStatus.RECORDING) {
            scheduleDao.update(schedule.copy(status = RecordingStatus.CANCELLED))
        }
    }

    /** The storage folder chosen in Settings, else the app's own recordings folder. */
    suspend fun storageDirectory(): File {
        val stored = storageDao.get()?.directoryPath
        // Falls back to a recordings folder under the external files directory, or under internal
        // files when no external directory is available. mkdirs runs on every call, so a deleted
        // folder is created again before the next capture.
        return File(stored ?: File(context.getExternalFilesDir(null) ?: context.filesDir, "recordings").path).apply { mkdirs() }
    }

    /**
     * There is one stored folder, replaced by upsert; storageDirectory reads it at every capture,
     * so a change affects the next recording only.
     */
    suspend fun setStorageDirectory(path: String) = storageDao.upsert(RecordingStorageEntity(directoryPath = path))

    private fun arm(schedule: RecordingScheduleEntity) {
        jobs[schedule.id] = scope.launch {
            // The wait is measured from now when the job starts, not from when the schedule was
            // made.
            delay(schedule.startTimeMs - System.currentTimeMillis())
            capture(schedule)
            // The job drops its own entry only after capture returns, before arming the next
            // occurrence under that row's new id. Each occurrence therefore keeps its own status,
            // file and job entry.
            jobs.remove(schedule.id)
            nextOccurrence(schedule)?.let { next -> arm(next.copy(id = scheduleDao.insert(next))) }
        }
    }

    private suspend fun capture(schedule: RecordingScheduleEntity) {
        // The Wi-Fi setting and the network are both checked once, at start time; a switch of
        // network during the capture is not seen here.
        if (preferencesRepository.recordingWifiOnly.first() && !onWifi()) {
            scheduleDao.update(schedule.copy(status = RecordingStatus.FAILED, errorMessage = "Not on Wi-Fi (Record on Wi-Fi only is on)"))
            return
        }
        // Characters other than letters, digits, space, dot, underscore and hyphen become
        // underscores, and a title that trims to nothing becomes "recording". Example: "News:
        // 9/10" gives "News_ 9_10".
        val safeTitle = schedule.programTitle.replace(Regex("[^A-Za-z0-9 ._-]"), "_").trim().ifEmpty { "recording" }
        // The schedule id in the name keeps occurrences of a recurring schedule, each a new row
        // with a new id, from writing to the same file.
        val file = File(storageDirectory(), "${safeTitle}_${schedule.id}.ts")
        var current = schedule.copy(status = RecordingStatus.RECORDING, outputPath = file.path)
        // RECORDING and the path are stored before the download, so if the process dies
        // mid-capture, start later finds this row and marks it failed.
        scheduleDao.update(current)
        current = try {
            // The blocking network and file work runs on Dispatchers.IO; download returns once the
            // end time is reached or the stream cannot be read any more.
            withContext(Dispatchers.IO) { download(schedule.streamUrl, file, schedule.endTimeMs) }
            current.copy(status = RecordingStatus.COMPLETED)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Recording ${schedule.id} failed", e)
            current.copy(status = RecordingStatus.FAILED, errorMessage = e.message)
        }
        // Writes COMPLETED, or FAILED with the exception's message, over the RECORDING row written
        // earlier.
        scheduleDao.update(current)
    }

    private fun onWifi(): Boolean {
        // With no connectivity service, no active network or no capabilities, the device counts as
        // not on Wi-Fi, so a Wi-Fi-only capture fails.
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return connectivity.getNetworkCapabilities(connectivity.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    // A live stream that closes early is opened again until the end time.
    private suspend fun download(url: String, file: File, endTimeMs: Long) {
        // The file is opened once and truncated. Every reconnect writes on into the same stream,
        // so one .ts file gathers all data received until the end time.
        file.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            // The outer loop opens the URL again when the server closes the stream early, for as
            // long as time remains and the coroutine is active.
            while (System.currentTimeMillis() < endTimeMs && currentCoroutineContext().isActive) {
                okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw java.io.IOException("The stream answered HTTP ${response.code}")
                    // A response without a body ends this attempt, and the outer loop reconnects.
                    val input = response.body?.byteStream() ?: return@use
                    // The end time is checked between reads, so a read in progress finishes before
                    // the loop stops.
                    while (System.currentTimeMillis() < endTimeMs) {
                        val read = input.read(buffer)
                        // End of stream breaks only the inner loop, so the outer loop reconnects
                        // if time remains.
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }
            }
        }
    }

    private fun nextOccurrence(schedule: RecordingScheduleEntity): RecordingScheduleEntity? {
        val step = when (schedule.recurrence) {
            RecordingRecurrence.NONE -> return null
            // The steps are fixed millisecond counts: a daily step is 86,400,000 ms. A 20:00 to
            // 21:00 schedule moves by exactly that amount, not by a calendar day.
            RecordingRecurrence.DAILY -> 24 * 60 * 60 * 1000L
            RecordingRecurrence.WEEKLY -> 7 * 24 * 60 * 60 * 1000L
        }
        // The id is reset to 0, and arm inserts the copy and uses the id the insert returns.
        // Status, path and error are reset so the occurrence starts as a fresh SCHEDULED row.
        return schedule.copy(
            id = 0L,
            startTimeMs = schedule.startTimeMs + step,
            endTimeMs = schedule.endTimeMs + step,
            status = RecordingStatus.SCHEDULED,
            outputPath = null,
            errorMessage = null,
        )
    }

    private fun RecordingScheduleEntity.toItem() = RecordingItem(
        channelId = channelId,
        status = status,
        id = id,
        providerId = providerId,
        channelName = channelName,
        programTitle = programTitle,
        startTimeMs = startTimeMs,
        endTimeMs = endTimeMs,
        recurrence = recurrence,
        outputPath = outputPath,
        errorMessage = errorMessage,
    )

    private companion object {
        const val TAG = "RecordingManager"
    }
}
