package com.evvirix.adnavplayer.lite

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.evvirix.adnavplayer.data.DeviceConfigResponse
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageJson
import com.evvirix.adnavplayer.data.storage.StoredSession
import java.io.File

/** Простое хранилище Lite над одним SharedPreferences (учётка, ETag, пакет, конфиг, лого). */
class Store(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lite", Context.MODE_PRIVATE)
    private val gson = Gson()

    // Сессия
    var session: StoredSession?
        get() = prefs.getString(K_SESSION, null)?.let { runCatching { gson.fromJson(it, StoredSession::class.java) }.getOrNull() }
        /** commit (синхронно) вместе с моментом сохранения. */
        set(v) {
            // The timestamp is also updated when null is stored, so tokenObtainedAtMs gives the
            // time of the last change, not of the last login.
            prefs.edit()
                .putString(K_SESSION, v?.let { gson.toJson(it) })
                // Момент получения сессии (пишется при любой записи, в том числе null).
                .putLong(K_TOKEN_AT, System.currentTimeMillis())
                .commit()
        }

    /** Когда последний раз записана сессия (ms). 0 — ещё ни разу. */
    val tokenObtainedAtMs: Long get() = prefs.getLong(K_TOKEN_AT, 0L)

    /** Полный разлогин дисплея: стираем сессию и ETag'и пакета, конфига и фидов. */
    fun clearSession() {
        // The config and applied package are kept; only the session and the ETags used for
        // conditional requests are removed.
        prefs.edit()
            .remove(K_SESSION).remove(K_PKG_ETAG).remove(K_CONFIG_ETAG).remove(K_FEEDS_ETAG)
            .commit()
    }

    // ETag'и кэша (ключ → If-None-Match)
    var packageEtag: String?
        get() = prefs.getString(K_PKG_ETAG, null); set(v) { prefs.edit().putString(K_PKG_ETAG, v).commit() }
    var configEtag: String?
        get() { // ETag конфига действителен только при совпадении сохранённой версии (versionCode)
            // A stored ETag without this build's version code, or with a different one, is ignored.
            // This forces a full config download after the stored format changes.
            if (prefs.getInt(K_CONFIG_VER, -1) != BuildConfig.VERSION_CODE) return null
            return prefs.getString(K_CONFIG_ETAG, null)
        }
        // Версия пишется вместе с ETag одним commit.
        set(v) { prefs.edit().putString(K_CONFIG_ETAG, v).putInt(K_CONFIG_VER, BuildConfig.VERSION_CODE).commit() }
    var feedsEtag: String?
        get() = prefs.getString(K_FEEDS_ETAG, null); set(v) { prefs.edit().putString(K_FEEDS_ETAG, v).commit() }

    // Конфигурация (/config)
    var config: DeviceConfigResponse?
        get() = prefs.getString(K_CONFIG, null)?.let { runCatching { gson.fromJson(it, DeviceConfigResponse::class.java) }.getOrNull() }
        set(v) { prefs.edit().putString(K_CONFIG, v?.let { gson.toJson(it) }).commit() }

    // Кэш /feeds: сырой JSON списка.
    var feedsJson: String?
        get() = prefs.getString(K_FEEDS, null)
        set(v) { prefs.edit().putString(K_FEEDS, v).putLong(K_FEEDS_AT, System.currentTimeMillis()).commit() }
    /** Когда [feedsJson] последний раз записан (ms). 0 — ещё ни разу. */
    val feedsFetchedAtMs: Long get() = prefs.getLong(K_FEEDS_AT, 0L)

    // Лого: asset id и локальный путь скачанного файла.
    var logoAssetId: String?
        get() = prefs.getString(K_LOGO_ASSET, null); set(v) { prefs.edit().putString(K_LOGO_ASSET, v).commit() }
    var logoPath: String?
        get() = prefs.getString(K_LOGO_PATH, null)?.takeIf { File(it).exists() }
        set(v) { prefs.edit().putString(K_LOGO_PATH, v).commit() }


    /** Активный пакет и «предыдущий (last-good)», хранятся компактным JSON. */
    fun loadApplied(): AppliedPackage? = AppliedPackageJson.decode(prefs.getString(K_APPLIED, null))
    fun loadPrevious(): AppliedPackage? = AppliedPackageJson.decode(prefs.getString(K_PREVIOUS, null))
    /** Новый активный пакет; прежний сдвигается в previous (last-good). Один атомарный commit. */
    fun saveApplied(pkg: AppliedPackage) {
        // The raw JSON string is moved without decoding. If applied was empty, previous becomes
        // null and the last-good copy is lost.
        val old = prefs.getString(K_APPLIED, null)
        prefs.edit()
            .putString(K_PREVIOUS, old)
            .putString(K_APPLIED, AppliedPackageJson.encode(pkg))
            .commit()
    }

    /** Полный сброс ранее показанного: активный пакет, last-good и ETag пакета.
     *  ETag config/feeds не трогаем. */
    fun clearApplied() {
        // The config and feeds ETags stay, so they keep working for their own requests.
        prefs.edit().remove(K_APPLIED).remove(K_PREVIOUS).remove(K_PKG_ETAG).commit()
    }

    /** Медиа-каталог: внешний, с фолбэком во внутренний, если внешний недоступен или не создаётся. */
    fun mediaDir(): File {
        var dir = runCatching { context.getExternalFilesDir("media") }.getOrNull()
        // When the external directory is unavailable or cannot be created, the internal
        // filesDir/media is used instead.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) dir = File(context.filesDir, "media")
        // The result of mkdirs is ignored; the directory may already exist.
        dir.mkdirs()
        return dir
    }

    /**
     * Changing these keys orphans data already stored on devices.
     */
    private companion object {
        const val K_SESSION = "session"
        const val K_PKG_ETAG = "pkg_etag"
        const val K_CONFIG_ETAG = "config_etag"
        const val K_CONFIG_VER = "config_etag_version"
        const val K_FEEDS_ETAG = "feeds_etag"
        const val K_CONFIG = "config"
        const val K_FEEDS = "feeds"
        const val K_FEEDS_AT = "feeds_at"
        const val K_LOGO_ASSET = "logo_asset"
        const val K_LOGO_PATH = "logo_path"
        const val K_APPLIED = "applied"
        const val K_PREVIOUS = "previous"
        const val K_TOKEN_AT = "token_at"
    }
}
