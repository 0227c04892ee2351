/*
 * Body posted when acknowledging a command, carrying an optional failureReason that defaults to
 * null.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class CommandAckRequest(
    @SerializedName("failure_reason") val failureReason: String? = null
)
