/*
 * Wraps the list of commands returned under the JSON key commands.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class DeviceCommandsResponse(@SerializedName("commands") val commands: List<DeviceCommandDto>)
