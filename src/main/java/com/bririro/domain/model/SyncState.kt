package com.bririro.domain.model

sealed class SyncState {
    data object Idle : SyncState()

    /** The sync finished with some sections missing. */
    data class Partial(val message: String) : SyncState()
}
