/*
 * Decides whether an applied package can play from local files alone, first matching item content
 * versions against assets, then checking each needed asset's file on disk.
 */
package com.evvirix.adnavplayer.data.appliedpackage

import java.io.File

object OfflineCachePolicy {
    val MAX_OFFLINE_PLAYBACK_HOURS: Int? = null

    fun isPlayableOffline(pkg: AppliedPackage?): Boolean {
        if (pkg == null) return false
        if (pkg.assets.isEmpty()) return false
        val assetVersions = pkg.assets.map { it.contentVersionId }.toSet()
        // Any item whose content version has no matching asset makes the package unplayable at
        // once.
        pkg.items?.forEach { item ->
            if (!assetVersions.contains(item.contentVersionId)) return false
        }
        // Without an item list every asset must be on disk; otherwise only the referenced ones.
        val itemVersions = pkg.items?.map { it.contentVersionId }?.toSet()
        val files = if (itemVersions == null) {
            pkg.assets
        } else {
            pkg.assets.filter { itemVersions.contains(it.contentVersionId) }
        }
        return files.all { asset ->
            val f = File(asset.localPath)
            // A zero-length file counts as missing.
            f.exists() && f.length() > 0
        }
    }
}
