/*
 * Tries to move focus to the given requester and returns true unless requestFocus throws.
 * runCatching turns any exception into false.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester

internal class RequestCategorySearchFocusAction(
    private val thisItems: LazyItemScope,
    private val requester: FocusRequester
) : () -> Boolean {
    override fun invoke(): Boolean {
        return runCatching {
            requester.requestFocus()
        }.isSuccess
    }
}
