/*
 * Converts AppliedPackage to and from JSON with Gson.
 */
package com.evvirix.adnavplayer.data.appliedpackage

import com.google.gson.Gson

object AppliedPackageJson {
    private val gson = Gson()
    fun encode(pkg: AppliedPackage): String = gson.toJson(pkg)
    fun decode(json: String?): AppliedPackage? {
        if (json.isNullOrBlank()) return null
        // Parse failures return null, as blank input does, so callers see a single "no package"
        // result.
        return try { gson.fromJson(json, AppliedPackage::class.java) } catch (_: Exception) { null }
    }
}
