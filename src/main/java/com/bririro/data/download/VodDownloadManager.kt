/*
 * Downloads a movie's stream over HTTP into a file and tracks it as one row of the downloads
 * table. start inserts the row, opens the target through openTarget, copies the body in 64 KiB
 * reads while writing progress back to the row, and ends with COMPLETED or FAILED. delete removes
 * the file, then the row. The row is the only shared state, and getDownloads observes it, so
 * screens see progress as each DAO update lands.
 */
package com.bririro.data.download

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import com.bririro.data.local.dao.DownloadDao
import com.bririro.data.local.entity.DOWNLOAD_STATUS_COMPLETED
import com.bririro.data.local.entity.DOWNLOAD_STATUS_DOWNLOADING
import com.bririro.data.local.entity.DOWNLOAD_STATUS_FAILED
import com.bririro.data.local.entity.DownloadEntity
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.domain.model.Movie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * Saves movie streams into the chosen download folder (a document tree), or into the app's own
 * folder when none is chosen. Downloads run in the app scope, so they outlive the screen.
 */
class VodDownloadManager(
    private val context: Context,
    private val downloadDao: DownloadDao,
    private val okHttpClient: OkHttpClient,
    private val preferencesRepository: PreferencesRepository,
    private val scope: CoroutineScope,
) {
    fun getDownloads(): Flow<List<DownloadEntity>> = downloadDao.getAll()

    /**
     * The row is inserted first, with the entity's PENDING default, so it appears before the
     * request is made.
     */
    fun start(movie: Movie): Job = scope.launch(Dispatchers.IO) {
        val id = downloadDao.insert(
            DownloadEntity(providerId = movie.providerId, movieId = movie.id, title = movie.name, createdAt = System.currentTimeMillis()),
        )
        // Reads the row back to get its generated id and defaults; if it cannot be read, nothing
        // is downloaded.
        var download = downloadDao.getById(id) ?: return@launch
        try {
            val request = Request.Builder().url(movie.streamUrl).build()
            okHttpClient.newCall(request).execute().use { response ->
                val body = response.body
                // A non-2xx reply goes to the catch below, so the row ends as FAILED and no file
                // is opened.
                if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code}")
                // Characters other than letters, digits, space, dot, underscore and dash become
                // underscores, and the extension is what follows the URL's last dot, or mp4 when
                // there is none: "Up: 2" with ".../55.mkv" gives "Up_ 2.mkv".
                val name = "${movie.name.replace(Regex("[^A-Za-z0-9 ._-]"), "_")}.${movie.streamUrl.substringAfterLast('.', "mp4")}"
                val (uri, output) = openTarget(name)
                // OkHttp reports an unknown length as -1, which is stored as 0.
                download = download.copy(fileUri = uri.toString(), status = DOWNLOAD_STATUS_DOWNLOADING, totalBytes = body.contentLength().coerceAtLeast(0L))
                downloadDao.update(download)
                output.use { out ->
                    val buffer = ByteArray(64 * 1024)
                    body.byteStream().use { input ->
                        var lastReported = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            download = download.copy(downloadedBytes = download.downloadedBytes + read)
                            // Progress is stored about every megabyte, not on every buffer.
                            if (download.downloadedBytes - lastReported >= 1024 * 1024) {
                                lastReported = download.downloadedBytes
                                downloadDao.update(download)
                            }
                        }
                    }
                }
            }
            // Also stores the final byte count, which the 1 MiB throttle may not have written yet.
            downloadDao.update(download.copy(status = DOWNLOAD_STATUS_COMPLETED))
        } catch (e: Exception) {
            Log.w("VodDownloadManager", "Download of movie ${movie.id} failed", e)
            // Uses the last in-memory copy, so the row keeps the file URI and the bytes counted
            // before the failure.
            downloadDao.update(download.copy(status = DOWNLOAD_STATUS_FAILED))
        }
    }

    /** Removes the saved file and its entry. */
    suspend fun delete(download: DownloadEntity) = withContext(Dispatchers.IO) {
        val uri = Uri.parse(download.fileUri)
        runCatching {
            if (uri.scheme == "file") File(uri.path.orEmpty()).delete() else DocumentsContract.deleteDocument(context.contentResolver, uri)
        }
        downloadDao.delete(download.id)
    }

    /**
     * Reads the folder preference once for each download; a missing or blank value selects the app
     * folder.
     */
    private suspend fun openTarget(name: String): Pair<Uri, OutputStream> {
        val tree = preferencesRepository.downloadTreeUri.first()?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        if (tree != null) {
            // A tree URI names a granted folder, not a document, so it becomes the document URI of
            // the tree's root before a child can be created in it.
            val folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            val document = DocumentsContract.createDocument(context.contentResolver, folder, "video/*", name)
                ?: throw IOException("The download folder refused the file")
            return document to (context.contentResolver.openOutputStream(document) ?: throw IOException("The file cannot be written"))
        }
        // Uses external app storage when available, else internal storage; mkdirs does nothing
        // when the folder exists, and a file with the same name is overwritten.
        val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, "downloads").apply { mkdirs() }
        val file = File(folder, name)
        return Uri.fromFile(file) to file.outputStream()
    }
}
