/*
 * The two player surface kinds that PlayerSurfacePolicy chooses between.
 */
package com.evvirix.adnavplayer.playback

enum class PlayerSurfaceType {
    TEXTURE_VIEW,
    SURFACE_VIEW,
}
