/*
 * Gson model of the acknowledgement reply, exposing only the server's ok flag.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class CommandAckResponse(
    @SerializedName("ok") val ok: Boolean
)
