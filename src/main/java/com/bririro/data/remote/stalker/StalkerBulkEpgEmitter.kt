/*
 * Converts one bulk EPG program record and hands it to the callback.
 */
package com.bririro.data.remote.stalker

import com.bririro.domain.model.Program

internal suspend fun StalkerProvider.emitBulkProgram(
    record: StalkerProgramRecord,
    onProgram: suspend (Program) -> Unit
) {
    onProgram(toProgram(record))
}
