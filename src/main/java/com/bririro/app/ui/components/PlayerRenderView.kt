/*
 * Hosts the engine's platform render view in Compose. The engine creates the view, binds it with
 * the current resizeMode on every update, and releases it when it leaves composition.
 */
package com.bririro.app.ui.components

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerRenderSurfaceType
import com.bririro.player.PlayerSurfaceResizeMode

@Composable
fun PlayerRenderView(
    playerEngine: PlayerEngine,
    resizeMode: PlayerSurfaceResizeMode,
    modifier: Modifier = Modifier,
    surfaceType: PlayerRenderSurfaceType? = PlayerRenderSurfaceType.AUTO,
    configureView: ((View) -> Unit)? = null
) {
    // A new engine or surfaceType releases the old view and builds a fresh one, rerunning
    // configureView. A resizeMode change only rebinds the existing view.
    key(playerEngine, surfaceType) {
        AndroidView(
            modifier = modifier,
            factory = { context ->
                playerEngine.createRenderView(context, resizeMode, surfaceType).also { view ->
                    configureView?.invoke(view)
                }
            },
            onRelease = { view ->
                playerEngine.releaseRenderView(view)
            },
            update = { view ->
                playerEngine.bindRenderView(view, resizeMode)
            }
        )
    }
}
