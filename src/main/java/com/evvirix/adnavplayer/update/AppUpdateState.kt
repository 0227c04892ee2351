/*
 * Models each stage of an app update as a sealed set of states, from idle through checking,
 * downloading and installing to a result, and renders any state as a short status label.
 */
package com.evvirix.adnavplayer.update

/**
 * Состояние механизма обновлений приложения.
 */
sealed interface AppUpdateState {
    data object Idle : AppUpdateState
    data class Checking(val reason: String) : AppUpdateState
    data class UpToDate(val latestVersionCode: Int?, val reason: String) : AppUpdateState
    data class Downloading(
        val versionCode: Int,
        val progress: Float,
        val bytes: Long,
        val total: Long,
    ) : AppUpdateState

    data class Installing(val versionCode: Int) : AppUpdateState
    data class PendingUserAction(val versionCode: Int) : AppUpdateState
    data class Failed(val reason: String) : AppUpdateState

    /**
     * True only for Checking, Downloading and Installing; PendingUserAction and the end states
     * count as not in progress.
     */
    val inProgress: Boolean
        get() = this is Checking || this is Downloading || this is Installing

    fun label(): String = when (this) {
        Idle -> "не проверялось"
        is Checking -> "проверка ($reason)"
        is UpToDate ->
            "актуально" + (latestVersionCode?.let { " (latest $it)" } ?: "") + " — $reason"
        is Downloading -> {
            // Negative progress shows kilobytes instead: progress 0.425 gives "42%", while
            // progress -1 with 5000 bytes gives "4 KB".
            val pct = if (progress >= 0) "${(progress * 100).toInt()}%" else "${bytes / 1024} KB"
            "скачивание v$versionCode $pct"
        }
        is Installing -> "установка v$versionCode…"
        is PendingUserAction -> "v$versionCode: подтвердите установку на экране"
        is Failed -> "ошибка: $reason"
    }
}
