/*
 * Merges an array of category sets into a single set holding every string from all of them, with
 * duplicates dropped; an empty array emits an empty set.
 */
package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

internal class CombinedCategoriesTransform : suspend (FlowCollector<Set<String>>, Array<Set<String>>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Set<String>>, categorySets: Array<Set<String>>) {
        collector.emit((categorySets.toList().flatten().toSet()))
    }
}
