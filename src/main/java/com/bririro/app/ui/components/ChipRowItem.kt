/*
 * Carries one item's text and click action; equality also compares onClick.
 */
package com.bririro.app.ui.components

data class ChipRowItem(
    val key: String,
    val label: String,
    val supportingText: String? = null,
    val onClick: () -> Unit
)
