/*
 * One step of deleting a provider: a text detail and the fraction done.
 */
package com.bririro.domain.repository

data class ProviderDeleteProgress(val detail: String, val fraction: Float)
