/*
 * Builds ordered PlaybackItem lists either from a manifest plus downloaded files or from an
 * applied snapshot, taking local paths and sizes from the matching assets. In both paths items are
 * sorted by position, and an item whose content version has no asset is dropped, so the result can
 * be shorter than the input. Helper functions list every version a manifest needs (the items
 * themselves, layout images and creative variants, without repeats) and which of those are
 * missing. A projection into AppliedItem stores manifest items in the form fromApplied reads back.
 * A snapshot without items is played straight from its assets.
 */
package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.CurrentPackageResponse
import com.evvirix.adnavplayer.data.appliedpackage.AppliedAsset
import com.evvirix.adnavplayer.data.appliedpackage.AppliedItem
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.download.DownloadedAsset

/**
 * Построение списков [PlaybackItem]:
 *  - [fromManifest] — из manifest и скачанных файлов;
 *  - [fromApplied] — из applied snapshot.
 */
object PlaybackListBuilder {

    /**
     * Example: items at positions 2, 0 and 1, with files only for the versions at 0 and 2, give
     * two entries in order 0 then 2, and playlistIndex keeps the gap.
     */
    fun fromManifest(
        pkg: CurrentPackageResponse,
        files: Map<String, DownloadedAsset>,
    ): List<PlaybackItem> = pkg.items
        .sortedBy { it.position }
        .mapNotNull { item ->
            val asset = files[item.contentVersionId] ?: return@mapNotNull null
            // A null mustPlay becomes false and a null fallbackEligible becomes true, and
            // startOffsetMs is widened to Long. Layout and variants look up paths in the whole
            // files map, not only in this item's asset, because they refer to other versions.
            PlaybackItem(
                contentVersionId = item.contentVersionId,
                localPath = asset.localPath,
                sizeBytes = asset.sizeBytes,
                playlistItemId = item.playlistItemId,
                bookingId = item.bookingId,
                playlistIndex = item.position,
                durationMs = item.durationMs,
                widget = WidgetOverlayModel.fromDto(item.widget),
                kind = PlaybackItemKind.fromItemType(item.itemType),
                startOffsetMs = item.startOffsetMs?.toLong(),
                mustPlay = item.mustPlay ?: false,
                fallbackEligible = item.fallbackEligible ?: true,
                layout = ContentLayoutParser.parse(item.layout)?.let { layout ->
                    // Изображения раскладки берутся из локальных файлов
                    // скачанных версий.
                    val paths = files.mapValues { (_, asset) -> asset.localPath }
                    layout.withImagePaths(paths)
                },
                variants = CreativeVariants.parse(item.variants).let { list ->
                    val paths = files.mapValues { (_, asset) -> asset.localPath }
                    // A variant whose version has not been downloaded is kept, with a null
                    // localPath, rather than removed.
                    list.withPaths(paths)
                },
            )
        }

    /** Версии изображений из раскладок всех элементов, в порядке позиций,
     *  без повторов. */
    fun imageVersionIds(pkg: CurrentPackageResponse): List<String> = pkg.items
        .sortedBy { it.position }
        .flatMap { dto ->
            ContentLayoutParser.parse(dto.layout)?.imageVersionIds().orEmpty()
        }
        .distinct()

    /** Все версии, нужные для показа: сами элементы, изображения раскладок
     *  и варианты креативов (без повторов). */
    fun requiredVersionIds(pkg: CurrentPackageResponse): List<String> =
        (pkg.items.map { it.contentVersionId } +
            imageVersionIds(pkg) +
            variantVersionIds(pkg)).distinct()

    /** Все creative-variant версии манифеста по всем слотам (дедуп). */
    fun variantVersionIds(pkg: CurrentPackageResponse): List<String> = pkg.items
        .sortedBy { it.position }
        .flatMap { item -> CreativeVariants.versionIds(item.variants) }
        .distinct()

    /**
     * Copies each variant with the path of its version. A missing or empty path becomes null, so
     * the list keeps its size and order.
     */
    private fun List<CreativeVariant>.withPaths(
        paths: Map<String, String>,
    ): List<CreativeVariant> = map { variant ->
        variant.copy(
            localPath = paths[variant.contentVersionId].orEmpty().takeIf { it.isNotEmpty() },
        )
    }

    /** Версии из [requiredVersionIds], которых нет среди [available]. */
    fun missingVersionIds(
        pkg: CurrentPackageResponse,
        available: Set<String>,
    ): List<String> = requiredVersionIds(pkg).filter { it !in available }

    /** Проекция элементов manifest в [AppliedItem]; пустые layout и variants
     *  не сохраняются. */
    fun toAppliedItems(pkg: CurrentPackageResponse): List<AppliedItem> = pkg.items
        .sortedBy { it.position }
        .map { item ->
            AppliedItem(
                playlistItemId = item.playlistItemId,
                bookingId = item.bookingId,
                contentVersionId = item.contentVersionId,
                position = item.position,
                durationMs = item.durationMs,
                widget = WidgetOverlayModel.toApplied(item.widget),
                startOffsetMs = item.startOffsetMs,
                itemType = item.itemType,
                mustPlay = item.mustPlay,
                fallbackEligible = item.fallbackEligible,
                layout = item.layout?.takeIf { !it.isJsonNull },
                variants = item.variants
                    ?.takeIf { it.isJsonArray && it.asJsonArray.size() > 0 },
            )
        }

    /** Items из applied snapshot, файлы — по его assets; без items —
     *  проекция прямо из assets. */
    fun fromApplied(applied: AppliedPackage): List<PlaybackItem> {
        // The snapshot's items decide which source is used. Null and empty items are treated the
        // same way.
        val items = applied.items
        if (items.isNullOrEmpty()) {
            // Here the list follows asset order by playlistIndex, and the item-only fields are
            // left at PlaybackItem's defaults. An empty assets list gives an empty result.
            return legacyFromAssets(applied.assets)
        }
        // If two assets share a contentVersionId, the later one wins in both maps, so the lookup
        // and the path map stay consistent.
        val assetsByVersion = applied.assets.associateBy { it.contentVersionId }
        val pathsByVersion = applied.assets.associate {
            it.contentVersionId to it.localPath
        }
        // Sorting and dropping follow the same rules as fromManifest, so one stored package orders
        // the same way whichever builder reads it.
        return items
            .sortedBy { it.position }
            .mapNotNull { item ->
                val asset = assetsByVersion[item.contentVersionId] ?: return@mapNotNull null
                // The defaults for mustPlay, fallbackEligible and startOffsetMs match
                // fromManifest. Layout images and variants resolve only against the snapshot's own
                // assets, so one missing from the assets ends up with no path.
                PlaybackItem(
                    contentVersionId = item.contentVersionId,
                    localPath = asset.localPath,
                    sizeBytes = asset.sizeBytes,
                    playlistItemId = item.playlistItemId,
                    bookingId = item.bookingId,
                    playlistIndex = item.position,
                    durationMs = item.durationMs,
                    widget = WidgetOverlayModel.fromApplied(item.widget),
                    kind = PlaybackItemKind.fromItemType(item.itemType),
                    startOffsetMs = item.startOffsetMs?.toLong(),
                    mustPlay = item.mustPlay ?: false,
                    fallbackEligible = item.fallbackEligible ?: true,
                    layout = ContentLayoutParser.parse(item.layout)?.withImagePaths(pathsByVersion),
                    variants = CreativeVariants.parse(item.variants).withPaths(pathsByVersion),
                )
            }
    }

    /** Applied без items — проекция прямо из assets в порядке playlistIndex. */
    private fun legacyFromAssets(
        assets: List<AppliedAsset>,
    ): List<PlaybackItem> = assets
        .sortedBy { it.playlistIndex }
        .map { asset ->
            PlaybackItem(
                contentVersionId = asset.contentVersionId,
                localPath = asset.localPath,
                sizeBytes = asset.sizeBytes,
                playlistItemId = asset.playlistItemId,
                bookingId = asset.bookingId,
                playlistIndex = asset.playlistIndex,
                durationMs = asset.durationMs,
                widget = WidgetOverlayModel.fromApplied(asset.widget),
            )
        }
}
