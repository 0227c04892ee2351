/*
 * At process start, sets up Net before building the Runtime kept in runtime. It then installs the
 * Watchdog crash handler and keep-alive and calls the home-launcher default.
 */
package com.evvirix.adnavplayer.lite

import android.app.Application
import android.content.Context

/** Process-scoped application; owns the [Runtime]. */
class LiteApp : Application() {
    lateinit var runtime: Runtime
        private set

    override fun onCreate() {
        super.onCreate()
        Net.init(this)
        runtime = Runtime(this)
        Watchdog.installCrashHandler(this)
        Watchdog.scheduleKeepAlive(this)
        HomeLauncher.ensureDefault(this)
    }
}
