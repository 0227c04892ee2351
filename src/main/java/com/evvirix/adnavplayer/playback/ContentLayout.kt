package com.evvirix.adnavplayer.playback

/**
 * A screen layout: orientation, the video's fractional rect, the background colour and the widgets.
 */
data class ContentLayout(
    val orientation: String?,
    val video: FractionRect,
    val backgroundArgb: Int,
    val widgets: List<LayoutWidget>,
)

/**
 * The distinct image content version ids a layout places, in widget order.
 */
fun ContentLayout.imageVersionIds(): List<String> =
    widgets.filterIsInstance<LayoutWidget.Image>()
        .map { it.contentVersionId }
        .distinct()

/**
 * Copy with each image widget's [LayoutWidget.Image.localPath] resolved from [pathByVersion].
 * Image widgets with no non-empty path are dropped; a layout without image widgets is returned as is.
 */
fun ContentLayout.withImagePaths(pathByVersion: Map<String, String>): ContentLayout {
    // This early return hands back the same instance, not a copy, when no image widget exists.
    if (!widgets.any { it is LayoutWidget.Image }) return this
    return copy(widgets = widgets.mapNotNull { w ->
        if (w is LayoutWidget.Image) {
            // A missing key and an empty path both drop the widget, so an unresolved image is
            // never placed.
            pathByVersion[w.contentVersionId]
                ?.takeIf { path -> path.isNotEmpty() }
                ?.let { path -> w.copy(localPath = path) }
        } else {
            w
        }
    })
}
