/*
 * Suspend callback taking an enabled flag and an offset; its body is empty.
 */
package com.bririro.app.ui.screens.multiview

internal class OffsetChangeLambda() : suspend (Boolean, Int) -> Unit {
    override suspend fun invoke(enabled: Boolean, offset: Int): Unit {
    }
}
