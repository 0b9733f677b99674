/*
 * Holds one rule's editable state; every field defaults to empty or false.
 */
package com.bririro.app.ui.screens.provider

internal data class StalkerRequestRuleUiState(
    val action: String = "",
    val blockRequest: Boolean = false,
    val paramsText: String = ""
)
