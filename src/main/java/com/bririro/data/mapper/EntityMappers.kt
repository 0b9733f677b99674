/*
 * Converts between Room entities and domain models by copying fields one by one. The provider
 * mapping renames xmltvUrl to epgUrl and back. The category mapping derives isLocked. Some
 * mappings leave fields out, such as movie and series ratings.
 */
package com.bririro.data.mapper

import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.EpgProgrammeEntity
import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.local.entity.MovieBrowseEntity
import com.bririro.data.local.entity.MovieEntity
import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.local.entity.ProgramEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.SeriesBrowseEntity
import com.bririro.domain.model.Category
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.Movie
import com.bririro.domain.model.Program
import com.bririro.domain.model.Provider
import com.bririro.domain.model.Series

/**
 * The password is passed on as stored; createBackup decrypts it afterwards with decryptIfNeeded.
 */
fun ProviderEntity.toDomain(): Provider = Provider(
    id = id,
    name = name,
    type = type,
    serverUrl = serverUrl,
    username = username,
    password = password,
    stalkerMacAddress = stalkerMacAddress,
    m3uUrl = m3uUrl,
    epgUrl = xmltvUrl,
    isActive = isActive,
    status = status,
    lastSyncedAt = lastSyncedAt,
    maxConnections = maxConnections,
    epgSyncMode = epgSyncMode,
    xtreamLiveSyncMode = xtreamLiveSyncMode,
    guideSourcePolicy = guideSourcePolicy,
    channelLogoSourcePolicy = channelLogoSourcePolicy,
    m3uVodClassificationEnabled = m3uVodClassificationEnabled,
    stalkerRequestRules = stalkerRequestRules,
)

// Protected categories arrive locked; the repository unlocks the ones the user has opened.
fun CategoryEntity.toDomain(): Category = Category(
    id = categoryId,
    providerId = providerId,
    name = categoryName,
    type = type,
    isAdult = isAdult,
    isLocked = isAdult || isUserProtected,
    isUserProtected = isUserProtected,
)

/**
 * Copies groupId and position too; backup restore builds its FavoriteEntity rows itself and leaves
 * groupId null.
 */
fun FavoriteEntity.toDomain(): Favorite = Favorite(
    id = id,
    providerId = providerId,
    contentId = contentId,
    contentType = contentType,
    groupId = groupId,
    position = position,
)

/**
 * rating is not passed to Movie.
 */
fun MovieBrowseEntity.toDomain(): Movie = Movie(
    id = id,
    name = name,
    providerId = providerId,
    streamId = streamId,
    categoryId = categoryId,
    categoryName = categoryName,
    streamUrl = streamUrl,
    lastModified = lastModified,
    logicalGroupId = logicalGroupId,
    isUserProtected = isUserProtected,
)

/**
 * The caller's providerId and categoryName replace the Movie's own; rating is not set, so it is
 * stored as 0.
 */
fun Movie.toEntity(providerId: Long, categoryName: String?): MovieEntity = MovieEntity(
    id = id,
    providerId = providerId,
    streamId = streamId,
    name = name,
    categoryId = categoryId,
    categoryName = categoryName,
    streamUrl = streamUrl,
    lastModified = lastModified,
    logicalGroupId = logicalGroupId,
    isUserProtected = isUserProtected,
)

/**
 * seriesId, isUserProtected and rating are not passed to Series.
 */
fun SeriesBrowseEntity.toDomain(): Series = Series(
    id = id,
    name = name,
    providerId = providerId,
    categoryId = categoryId,
    categoryName = categoryName,
    releaseDate = releaseDate,
    logicalGroupId = logicalGroupId,
    lastModified = lastModified,
)

/**
 * No id is passed.
 */
fun ProgramBrowseEntity.toDomain(): Program = Program(
    providerId = providerId,
    channelId = channelId,
    title = title,
    startTime = startTime,
    endTime = endTime,
)

fun Program.toEntity(): ProgramEntity = ProgramEntity(
    providerId = providerId,
    channelId = channelId,
    title = title,
    startTime = startTime,
    endTime = endTime,
)

/** An XMLTV programme as a guide entry of the provider's channel [providerId]. */
fun EpgProgrammeEntity.toDomainProgram(providerId: Long): Program = Program(
    providerId = providerId,
    channelId = xmltvChannelId,
    title = title,
    startTime = startTime,
    endTime = endTime,
)

fun Provider.toEntity(): ProviderEntity = ProviderEntity(
    id = id,
    name = name,
    type = type,
    serverUrl = serverUrl,
    username = username,
    password = password,
    stalkerMacAddress = stalkerMacAddress,
    m3uUrl = m3uUrl,
    xmltvUrl = epgUrl,
    isActive = isActive,
    status = status,
    lastSyncedAt = lastSyncedAt,
    maxConnections = maxConnections,
    epgSyncMode = epgSyncMode,
    xtreamLiveSyncMode = xtreamLiveSyncMode,
    guideSourcePolicy = guideSourcePolicy,
    channelLogoSourcePolicy = channelLogoSourcePolicy,
    m3uVodClassificationEnabled = m3uVodClassificationEnabled,
    stalkerRequestRules = stalkerRequestRules,
)
