/*
 * Handles a timeshift state emission by resyncing the engine's timeshift state.
 */
package com.bririro.player

import com.bririro.player.timeshift.LiveTimeshiftState

internal fun collectTimeshiftState(engine: Media3PlayerEngine, state: LiveTimeshiftState) {
    engine.syncTimeshiftState()
}
