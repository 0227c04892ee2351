/*
 * Pairs a content version id with its VariantCondition; localPath defaults to null when not given.
 */
package com.evvirix.adnavplayer.playback

data class CreativeVariant(
    val contentVersionId: String,
    val condition: VariantCondition,
    val localPath: String? = null,
)
