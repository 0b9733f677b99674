package com.bririro.data.remote.jellyfin

import com.google.gson.annotations.SerializedName

/** A library, movie, series or episode of a Jellyfin server; fields the answer omits stay null. */
internal data class JellyfinItemDto(
    @SerializedName("Id") val id: String? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("Type") val type: String? = null,
    @SerializedName("CollectionType") val collectionType: String? = null,
    @SerializedName("PremiereDate") val premiereDate: String? = null,
    @SerializedName("DateCreated") val dateCreated: String? = null,
    @SerializedName("ParentIndexNumber") val parentIndexNumber: Int? = null,
    @SerializedName("IndexNumber") val indexNumber: Int? = null,
)
