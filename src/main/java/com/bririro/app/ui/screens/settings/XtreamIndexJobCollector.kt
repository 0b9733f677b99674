/*
 * Turns Xtream index job rows into per-provider warnings and per-section catalog status in the
 * settings UI state. Each row's warning conversion may yield nothing, and providers left with no
 * warnings are dropped. The job warnings are then merged over the existing sync warnings.
 */
package com.bririro.app.ui.screens.settings

import com.bririro.data.local.entity.XtreamIndexJobEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class XtreamIndexJobCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<List<XtreamIndexJobEntity>> {
    override suspend fun emit(jobs: List<XtreamIndexJobEntity>) {
        val jobWarningsByProvider = jobs.groupBy { it.providerId }
            .mapValues { (_, rows) -> rows.mapNotNull { row -> viewModel.run { row.toSettingsWarningMessage() } } }
            .filterValues { it.isNotEmpty() }
        viewModel._uiState.update { current ->
            val providerIds = current.providers.map { it.id }.toSet()
            // Earlier background index warnings are replaced by the current job warnings.
            val retainedWarnings = current.syncWarningsByProvider
                .filterKeys(providerIds::contains)
                .mapValues { (_, warnings) ->
                    warnings.filterNot { warning ->
                        warning.startsWith("Background index:")
                    }
                }
                .filterValues(List<String>::isNotEmpty)
            // In a map plus, right-hand keys win, so a provider's job warnings replace its
            // retained list outright. Job warnings are not limited to the current provider ids.
            val mergedWarnings = retainedWarnings + jobWarningsByProvider
            // Rows whose section has no catalog key are skipped. Within one provider, toMap keeps
            // the last status for a repeated section.
            val catalogByProvider = jobs
                .filter { it.providerId in providerIds }
                .mapNotNull { row ->
                    val section = viewModel.run { row.section.toCatalogSectionKey() } ?: return@mapNotNull null
                    row.providerId to (section to viewModel.run { row.state.toCatalogCountStatus() })
                }
                .groupBy({ it.first }, { it.second })
                .mapValues { (_, rows) -> rows.toMap() }
            // The section status map is rebuilt from the jobs alone on every emission, so
            // providers with no job rows lose their entries.
            current.copy(
                syncWarningsByProvider = mergedWarnings,
                xtreamIndexSectionStatusByProvider = catalogByProvider
            )
        }
    }
}
