/*
 * Exposes Google Drive sign-in as a state flow whose value is SignedOut or SignedIn with the
 * account name.
 */
package com.bririro.domain.manager

import kotlinx.coroutines.flow.StateFlow

sealed interface DriveAuthState {
    data object SignedOut : DriveAuthState
    data class SignedIn(val accountName: String) : DriveAuthState
}

/** Google Drive sign-in, for backups. */
interface DriveAuthManager {
    val authState: StateFlow<DriveAuthState>
}
