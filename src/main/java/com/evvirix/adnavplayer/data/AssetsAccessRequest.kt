/*
 * Gson-mapped request body that carries a list of version id strings.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class AssetsAccessRequest(
    @SerializedName("version_ids") val versionIds: List<String>,
)
