/*
 * Response wrapper whose logo access details sit under the JSON data key.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class LogoAccessResponse(
    @SerializedName("data") val data: LogoAccessData
)
