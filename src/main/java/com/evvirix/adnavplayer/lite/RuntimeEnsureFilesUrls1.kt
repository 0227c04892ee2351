package com.evvirix.adnavplayer.lite

import com.evvirix.adnavplayer.data.AssetsAccessRequest
import com.evvirix.adnavplayer.data.AssetsAccessResponse
import com.evvirix.adnavplayer.data.CurrentPackageResponse
import retrofit2.Response

/**
 * Resolves access URLs for the missing entries through [Net.api].
 */
internal suspend fun resolveEnsureFilesUrl(
    pkg: CurrentPackageResponse,
    missing: List<String>,
    bearer: String,
): Response<AssetsAccessResponse> = Net.api.resolveAssets(
    pkg.media.assetsAccessUrl,
    bearer,
    AssetsAccessRequest(missing),
)
