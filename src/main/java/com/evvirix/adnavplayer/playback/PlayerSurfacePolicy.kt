/*
 * Chooses SurfaceView only for a debug build that requests it, and TextureView otherwise.
 */
package com.evvirix.adnavplayer.playback

object PlayerSurfacePolicy {
    fun choose(
        isDebugBuild: Boolean,
        debugSurfaceViewRequested: Boolean,
    ): PlayerSurfaceType = if (isDebugBuild && debugSurfaceViewRequested) {
        PlayerSurfaceType.SURFACE_VIEW
    } else {
        PlayerSurfaceType.TEXTURE_VIEW
    }
}
