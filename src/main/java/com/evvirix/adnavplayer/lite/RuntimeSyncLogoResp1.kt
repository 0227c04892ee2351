package com.evvirix.adnavplayer.lite

import com.evvirix.adnavplayer.data.LogoAccessRequest
import com.evvirix.adnavplayer.data.LogoAccessResponse
import com.evvirix.adnavplayer.data.OwnerLogoDto
import retrofit2.Response

/** Resolves the access URL for one owner logo. */
internal suspend fun resolveSyncLogo(logo: OwnerLogoDto, bearer: String): Response<LogoAccessResponse> =
    Net.api.resolveLogo(
        logo.accessUrl,
        bearer,
        LogoAccessRequest(logo.assetId),
    )
