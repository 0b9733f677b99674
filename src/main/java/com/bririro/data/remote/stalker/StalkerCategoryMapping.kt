/*
 * Loads one content type's category records with the current device profile and maps them to
 * domain categories. An empty movie or series list gets one catch-all record with id "*"; other
 * empty types stay empty. Errors pass through, and a Loading result becomes an error.
 */
package com.bririro.data.remote.stalker

import com.bririro.data.util.AdultContentClassifier
import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Result

internal suspend fun StalkerProvider.mapCategoryRecords(
    session: StalkerSession,
    type: ContentType,
    loader: suspend (StalkerSession, StalkerDeviceProfile) -> Result<List<StalkerCategoryRecord>>
): Result<List<Category>> {
    val profile = currentDeviceProfile()
    return when (val result = loader(session, profile)) {
        is Result.Success -> {
            // Portals that return no categories still get a catch-all entry for VOD content
            val effectiveRecords = result.data.ifEmpty {
                when (type) {
                    ContentType.MOVIE -> listOf(StalkerCategoryRecord("*", "All Movies"))
                    ContentType.SERIES -> listOf(StalkerCategoryRecord("*", "All Series"))
                    else -> emptyList()
                }
            }

            // Seeds keep the portal id beside a synthetic id, which falls back to the name when
            // the portal id is blank.
            val categories = effectiveRecords.map { record ->
                StalkerProvider.CategorySeed(syntheticCategoryId(type, record.id.ifBlank { record.name }), record.id, record.name)
            }
            // Written only on success, so a failed load leaves this type's earlier cache entry
            // untouched.
            categoryCache[type] = categories
            Result.success(
                categories.map { category ->
                    Category(
                        id = category.id,
                        name = category.name,
                        type = type,
                        isAdult = AdultContentClassifier.isAdultCategoryName(category.name)
                    )
                }
            )
        }

        is Result.Error -> Result.error(result.message, result.exception)
        is Result.Loading -> Result.error("Unexpected loading state")
    }
}
