// Stand-in for Google Drive sign-in, which needs Google Play services and an account that this
// machine does not have: it reports no signed-in account.
package stubs.drive

import com.bririro.domain.manager.DriveAuthManager
import com.bririro.domain.manager.DriveAuthState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DriveAuthStandIn : DriveAuthManager {
    override val authState: StateFlow<DriveAuthState> = MutableStateFlow(DriveAuthState.SignedOut)
}
