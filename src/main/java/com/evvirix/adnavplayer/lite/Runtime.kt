/*
 * Runs the player's background work on an IO coroutine scope. Without a stored session it loops on
 * announce and activation until a pairing code is confirmed. With a session it starts seven timed
 * loops: package, config with logo, feeds, heartbeat, commands, proofs and update. Each loop body
 * returns the wait before its next run. Authorised calls go through authed and bearer, which share
 * a mutex-guarded token refresh. A 401 or 404 on refresh, or a 404 from package or heartbeat,
 * posts sessionDead, which cancels the loops, clears session and package, and pairs again.
 */
package com.evvirix.adnavplayer.lite

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evvirix.adnavplayer.data.ActivateRequest
import com.evvirix.adnavplayer.data.AnnounceRequest
import com.evvirix.adnavplayer.data.AssetsAccessRequest
import com.evvirix.adnavplayer.data.AssetsAccessResponse
import com.evvirix.adnavplayer.data.CommandAckRequest
import com.evvirix.adnavplayer.data.CommandAckResponse
import com.evvirix.adnavplayer.data.CurrentPackageResponse
import com.evvirix.adnavplayer.data.DeviceCommandDto
import com.evvirix.adnavplayer.data.DeviceCommandsResponse
import com.evvirix.adnavplayer.data.HeartbeatRequest
import com.evvirix.adnavplayer.data.HeartbeatResponse
import com.evvirix.adnavplayer.data.LogoAccessRequest
import com.evvirix.adnavplayer.data.LogoAccessResponse
import com.evvirix.adnavplayer.data.OwnerLogoDto
import com.evvirix.adnavplayer.data.PlaybackEventDto
import com.evvirix.adnavplayer.data.PlaybackEventsUploadRequest
import com.evvirix.adnavplayer.data.ProofBatchUpload
import com.evvirix.adnavplayer.data.appliedpackage.AppliedAsset
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.download.AssetFileNames
import com.evvirix.adnavplayer.data.download.DownloadedAsset
import com.evvirix.adnavplayer.data.storage.StoredSession
import com.evvirix.adnavplayer.playback.FeedParser
import com.evvirix.adnavplayer.playback.FeedSnapshot
import com.evvirix.adnavplayer.playback.IsoInstant
import com.evvirix.adnavplayer.playback.PlaybackListBuilder
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import retrofit2.Response

/**
 * Фоновые циклы плеера: пейринг, пакет, фиды, лого, конфиг, heartbeat, команды, доказательства,
 * обновление.
 */
class Runtime(private val context: Context) {

    /** То, что UI рисует поверх плейлиста: пейринг / ожидание / играет. */
    sealed interface State {
        /**
         * The code is null until announce answers and after a network error; in both cases the
         * message explains the wait.
         */
        data class Pairing(val code: String?, val message: String?) : State
        /**
         * Used before any package is applied, or when the server reports no schedule and nothing
         * is cached.
         */
        data class Waiting(val message: String) : State
        /**
         * heartbeat reads publicationId from the package held here, so the package is reported
         * only while this state is current.
         */
        data class Ready(val applied: AppliedPackage) : State
    }

    /** Последний разобранный снимок фидов. */
    @Volatile var feed: FeedSnapshot? = null
        /**
         * Only start (cached JSON) and pullFeeds assign this, and the field is volatile so the
         * main thread reads the latest snapshot.
         */
        private set

    /** true — плеер сейчас воспроизводит; уходит в heartbeat. */
    @Volatile var playing: Boolean = false

    /**
     * Store holds the session, ETags, cached feeds and config, the applied package and the media
     * directory used below.
     */
    val store = Store(context)
    /**
     * uploadProofs prunes this queue and drains it in batches of up to 200, marking each row sent
     * or rejected.
     */
    val proofs = ProofQueue(context)

    /**
     * Sampled once per heartbeat for the cpu, mem and disk values; the lambda supplies the media
     * directory from store.
     */
    private val health = Health(context) { store.mediaDir() }

    /**
     * Used by the update loop and by the "update" command; both pass a fresh bearer token.
     */
    private val updater = LiteUpdater(context, this)

    /**
     * Passed with the current time to updater.autoCheckDue on every update tick.
     */
    private val startedMs = System.currentTimeMillis()
    /**
     * Listener callbacks, sessionDead and the delayed restart are all posted here, so they run on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * With SupervisorJob a child that fails doesn't cancel its siblings. The IO dispatcher carries
     * the blocking file I/O and the blocking execute() in download.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A non-empty list means the runtime is started. It holds the pairing job or the work loops,
     * and sessionDead cancels whatever it holds.
     */
    private var jobs: List<Job> = emptyList()

    /** Текущее состояние для UI. */
    @Volatile var state: State = State.Waiting("Запуск…")
        /**
         * Written only through publish, which also notifies the listener.
         */
        private set

    /** Сериализация обновления токена: иначе параллельные запросы рефрешат друг друга вхолостую. */
    private val tokenLock = Mutex()

    /** Сериализация применения пакета: параллельные вызовы не должны собирать плейлист дважды. */
    private val packageLock = Mutex()

    /**
     * Calling this again while jobs are running does nothing.
     */
    fun start() {
        if (jobs.isNotEmpty()) return
        // Лента из кэша — до сети.
        feed = FeedParser.parse(store.feedsJson, store.feedsFetchedAtMs)
        // With a saved session, the last applied package is restored from disk so playback can
        // resume before any network call succeeds.
        if (store.session == null) startPairing()
        else {
            store.loadApplied()?.let { publish(State.Ready(it)) }
                ?: publish(State.Waiting("Загрузка расписания…"))
            // Loops start only here or after a successful activation.
            startLoops()
        }
    }

    // ---- Пейринг -----------------------------------------------------------------------

    private fun startPairing() {
        // No code is known yet, so the UI shows only the connecting message.
        publish(State.Pairing(null, "Подключение к серверу…"))
        // Each round of the outer loop announces again and gets a fresh registration and pairing
        // code.
        val job = scope.launch {
            while (isActive) {
                try {
                    val announce = Net.api.announce(
                        AnnounceRequest(
                            osVersion = Build.VERSION.RELEASE ?: "unknown",
                            playerVersion = BuildConfig.VERSION_NAME,
                        )
                    )
                    publish(State.Pairing(announce.pairingCode, null))
                    // The server interval is floored at 2 s: pollIntervalSeconds 1 gives 2,000 ms,
                    // 5 gives 5,000 ms.
                    val pollMs = announce.pollIntervalSeconds.coerceAtLeast(2) * 1000L
                    // If the expiry can't be parsed, the code is treated as valid for 10 minutes
                    // from ServerClock.now().
                    val expiresAt = IsoInstant.parseEpochMs(announce.pairingCodeExpiresAt)
                        ?: (ServerClock.now() + 10 * 60_000)

                    // Activation is polled until success, cancellation or expiry measured on the
                    // server clock.
                    while (isActive && ServerClock.now() < expiresAt) {
                        val resp = Net.api.activate(ActivateRequest(announce.registrationId, announce.pairingCode))
                        // 200 with a body pairs the screen; 204 means not confirmed yet; 200
                        // without a body or any other code breaks to a new announce round.
                        when (resp.code()) {
                            200 -> {
                                val a = resp.body() ?: break
                                // The session combines the registration id from announce with the
                                // tokens and screen identity returned by activation.
                                store.session = StoredSession(
                                    registrationId = announce.registrationId,
                                    accessToken = a.accessToken,
                                    refreshToken = a.refreshToken,
                                    expiresIn = a.expiresIn,
                                    tenantId = a.tenantId,
                                    screenId = a.screenId,
                                    description = a.description,
                                )
                                Log.i(TAG, "paired: screen=${a.screenId}")
                                publish(State.Waiting("Экран подключён. Загрузка расписания…"))
                                // The pairing job drops itself from jobs and returns, so only the
                                // work loops started next remain listed.
                                jobs = emptyList()
                                startLoops()
                                // Ends the pairing coroutine for good.
                                return@launch
                            }
                            204 -> delay(pollMs) // ещё не подтверждено
                            else -> break
                        }
                    }
                    // код истёк или отказ — новый круг
                    delay(pollMs)
                } catch (e: Exception) {
                    // A failed round shows the exception class in the UI and is retried in full
                    // after 15 s.
                    Log.w(TAG, "pairing: ${e.message}")
                    publish(State.Pairing(null, "Нет связи с сервером, повтор… (${e.javaClass.simpleName})"))
                    delay(15_000)
                }
            }
        }
        // Keeps the pairing job listed so start() stays a no-op and sessionDead can cancel it.
        jobs = listOf(job)
    }

    /** Сессия погибла: сбрасываем сессию и пакет, запускаем пейринг заново. */
    private fun sessionDead(reason: String) {
        // Always reached through main.post, so it runs on the main thread even when a background
        // loop detected the failure.
        Log.w(TAG, "session dead: $reason")
        // Cancels every loop, including the one that posted this call; each stops at its next
        // suspension point.
        jobs.forEach { it.cancel() }
        jobs = emptyList()
        // With the session gone, bearer returns null for any loop still finishing, and a later
        // start() begins with pairing.
        store.clearSession()
        store.clearApplied()
        startPairing()
    }

    // ---- Рабочие циклы -----------------------------------------------------------------

    private fun startLoops() {
        // Seven loops, with first runs staggered from 2 s to 60 s after start.
        jobs = listOf(
            loop("package", 5_000) { pullPackage(); PACKAGE_POLL_MS },
            loop("config", 2_000) {
                // Interval from config, clamped to 60–3600 s: null gives 300,000 ms, 30 gives
                // 60,000 ms, 7200 gives 3,600,000 ms.
                pullConfig()
                (store.config?.configPollIntervalSeconds ?: 300).coerceIn(60, 3600) * 1000L
            },
            loop("feeds", 8_000) { pullFeeds(); FEEDS_POLL_MS },
            loop("heartbeat", 3_000) { heartbeat() },
            loop("commands", 20_000) {
                // Clamped to 30–600 s: null or 10 both give 30,000 ms.
                pollCommands()
                (store.config?.commandsPollIntervalSeconds ?: 30).coerceIn(30, 600) * 1000L
            },
            loop("proofs", 30_000) { uploadProofs(); PROOF_UPLOAD_MS },
            // Тикаем часто, а проверку обновления решает updater.autoCheckDue.
            loop("update", 60_000) {
                // Ticks every 10 minutes; updater.autoCheckDue decides whether a check is due.
                if (updater.autoCheckDue(System.currentTimeMillis(), startedMs)) {
                    // Without a live token the check is skipped until the next tick.
                    val token = bearer() ?: return@loop UPDATE_TICK_MS
                    updater.checkAndInstall(token)?.let { Log.w(TAG, "update: $it") }
                }
                UPDATE_TICK_MS
            },
        )
    }

    /**
     * The value returned by body is the wait before the next run; a thrown exception is logged and
     * costs a 60 s wait.
     */
    private fun loop(name: String, initialDelayMs: Long, body: suspend () -> Long): Job =
        scope.launch {
            delay(initialDelayMs)
            while (isActive) {
                // CancellationException is rethrown so that cancelling the job stops the loop
                // instead of counting as a failure.
                val next = try { body() } catch (e: CancellationException) { throw e }
                catch (e: Exception) { Log.w(TAG, "$name: ${e.message}"); 60_000L }
                delay(next)
            }
        }

    /**
     * Живой токен или null, если сессии нет или она отозвана (401/404 на рефреше):
     * тогда цикл уходит в пейринг.
     */
    private suspend fun bearer(forceRefresh: Boolean = false): String? = tokenLock.withLock {
        // No session means no token, and every caller skips its request.
        val s = store.session ?: return null
        // Token age is measured from store.tokenObtainedAtMs on the device clock.
        val apiAge = System.currentTimeMillis() - store.tokenObtainedAtMs
        // Refresh a minute early, but never sooner than 30 s: expiresIn 3600 gives 3,540,000 ms;
        // expiresIn 60 gives 0, raised to 30,000 ms.
        val limit = ((s.expiresIn - 60).coerceAtLeast(30)) * 1000L
        // forceRefresh comes from authed after a 401 and from the refresh_token command.
        if (forceRefresh || apiAge >= limit) {
            // Сессия мертва только при 401/404.
            val refreshed = Net.api.refreshToken("Bearer ${s.refreshToken}")
            when {
                refreshed.isSuccessful && refreshed.body() != null -> {
                    val r = refreshed.body()!!
                    // A missing new refresh token keeps the old one; the rest of the session is
                    // copied unchanged.
                    store.session = s.copy(
                        accessToken = r.accessToken,
                        refreshToken = r.refreshToken ?: s.refreshToken,
                        expiresIn = r.expiresIn,
                    )
                    "Bearer ${r.accessToken}"
                }
                // Posted rather than called, so the reset runs on the main thread outside
                // tokenLock; this call still returns null at once.
                refreshed.code() == 401 || refreshed.code() == 404 -> {
                    main.post { sessionDead("refresh ${refreshed.code()}") }
                    null
                }
                else -> "Bearer ${s.accessToken}" // сеть/сервер: остаёмся на старом токене
            }
        } else "Bearer ${s.accessToken}"
    }

    /** Вызов API с авторизацией и единственной повторной попыткой после 401. */
    private suspend fun <T> authed(call: suspend (String) -> Response<T>): Response<T>? {
        // Any response that isn't 401, including other errors, goes back to the caller to inspect
        // its code.
        val token = bearer() ?: return null
        val first = call(token)
        if (first.code() != 401) return first
        // The retry forces a refresh; if the refresh ends the session, the result is null and no
        // second call is made.
        val retry = bearer(forceRefresh = true) ?: return null
        return call(retry)
    }

    // ---- Пакет -------------------------------------------------------------------------

    private suspend fun pullPackage() {
        // The lock is held through download and apply, so a pull launched by a refresh_package
        // command waits for the loop's pull and does no work twice.
        packageLock.withLock {
            // Sending the stored ETag lets the server answer 304 when nothing changed.
            val resp = authed { Net.api.getCurrentPackage(it, store.packageEtag) } ?: return
            when (resp.code()) {
                200 -> {
                    // Any 200 clears the no-schedule flag, even if the package is not applied
                    // later.
                    ScreenStatus.noSchedule = false
                    val pkg = resp.body() ?: return
                    val current = store.loadApplied()
                    // Comparing hashes avoids rescanning and rebuilding when only the ETag
                    // changed.
                    if (current != null && current.packageHash == pkg.packageHash) {
                        store.packageEtag = resp.headers()["ETag"]
                        return // тот же пакет — обновляем только ETag
                    }
                    Log.i(TAG, "package v${pkg.versionNo} items=${pkg.items.size}")
                    // Only the first install shows the loading message; otherwise the current
                    // Ready state stays up while new files download.
                    if (current == null) publish(State.Waiting("Загрузка роликов…"))
                    // The ETag is stored only after a successful apply, so a failed attempt gets a
                    // full 200 again next poll instead of a 304.
                    val files = ensureFiles(pkg) ?: return // не все файлы — не применяем
                    val applied = applyPackage(pkg, files) ?: return
                    store.packageEtag = resp.headers()["ETag"]
                    publish(State.Ready(applied))
                }
                204 -> { // расписания нет
                    // Set on every 204; a cached package keeps playing and its state is left
                    // alone.
                    ScreenStatus.noSchedule = true
                    if (store.loadApplied() == null) publish(State.Waiting("Нет расписания для этого экрана"))
                }
                304 -> Unit
                // A 404 here is treated as a revoked screen.
                404 -> main.post { sessionDead("package 404") }
                else -> Log.w(TAG, "package ${resp.code()}")
            }
        }
    }

    /** Возвращает version_id → локальный файл, только если на диске есть ВСЕ версии пакета. */
    private suspend fun ensureFiles(pkg: CurrentPackageResponse): Map<String, DownloadedAsset>? {
        // The media directory is scanned on every call, so files already on disk are found again
        // after a restart.
        val dir = store.mediaDir()
        // Что уже на диске: имя файла = version_id + расширение, скачано целиком через .part+rename.
        val have = HashMap<String, DownloadedAsset>()
        dir.listFiles()?.forEach { f ->
            val vid = AssetFileNames.versionIdOf(f.name) ?: return@forEach
            // Non-regular and zero-length entries are not recorded and count as missing.
            if (f.isFile && f.length() > 0L) have[vid] = DownloadedAsset(vid, f.path, f.length(), true)
        }

        val needed = PlaybackListBuilder.requiredVersionIds(pkg)
        val wantedVariants = PlaybackListBuilder.variantVersionIds(pkg)
        // Основные версии и варианты — одним запросом.
        val missing = (needed + wantedVariants).distinct().filter { it !in have }

        if (missing.isNotEmpty()) {
            // One request resolves URLs for all missing ids; a missing body or failed call
            // abandons this attempt with null.
            val urls = authed { resolveAssetUrls(pkg, missing, it) }
                ?.takeIf { it.isSuccessful }?.body()?.data?.urls
            if (urls == null) { Log.w(TAG, "assets-access failed"); return null }
            // Progress counters for ScreenStatus; the total is reset in finally even if a download
            // throws.
            ScreenStatus.downloadTotal = missing.size
            ScreenStatus.downloadDone = 0
            try {
                for (v in missing) {
                    // Ids without a URL are skipped and stay missing, so the final check returns
                    // null.
                    val url = urls[v]?.url ?: continue
                    // A failed download leaves the id missing; the remaining downloads still run.
                    download(v, url, dir)?.let { have[v] = it }
                    ScreenStatus.downloadDone += 1
                }
            } finally {
                ScreenStatus.downloadTotal = 0
            }
        }
        // Returns the whole map, including files of other packages, only if every required and
        // variant id is present.
        return if ((needed + wantedVariants).all { it in have }) have else null
    }

    /**
     * Blocking OkHttp execute, run on the IO dispatcher by its callers.
     */
    private fun download(versionId: String, url: String, dir: File): DownloadedAsset? {
        val request = Request.Builder().url(url).build()
        Net.client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w(TAG, "download $versionId: HTTP ${resp.code()}")
                return null
            }
            val body = resp.body() ?: return null
            // Extension is chosen from Content-Type and URL, and the final name is built from the
            // version id.
            val ext = AssetFileNames.extensionFor(resp.header("Content-Type"), url)
            val out = File(dir, AssetFileNames.fileName(versionId, ext))
            // Data is written under a .part name first, so the final name appears only through the
            // rename after the copy completes.
            val tmp = File(dir, out.name + ".part")
            tmp.outputStream().use { stream -> body.byteStream().use { it.copyTo(stream, 64 * 1024) } }
            // An empty result or a failed rename deletes the temp file and reports failure.
            if (tmp.length() <= 0L || !tmp.renameTo(out)) {
                tmp.delete()
                return null
            }
            Log.i(TAG, "downloaded ${out.name} ${out.length() / 1024} KB")
            return DownloadedAsset(versionId, out.path, out.length(), true)
        }
    }

    /** Применение пакета: собираем плейлист, сохраняем его и чистим лишние файлы. */
    private fun applyPackage(pkg: CurrentPackageResponse, files: Map<String, DownloadedAsset>): AppliedPackage? {
        // A package with no items is not applied; the caller keeps the current one and doesn't
        // store the ETag.
        if (pkg.items.isEmpty()) return null
        val builtItems = PlaybackListBuilder.toAppliedItems(pkg)
        // If several items share a version, the first one gives the asset's playlist data.
        val byVersion = builtItems.groupBy { it.contentVersionId }.mapValues { it.value.first() }

        val vids = (PlaybackListBuilder.requiredVersionIds(pkg) +
            PlaybackListBuilder.variantVersionIds(pkg)).distinct()
        // Variants with no playlist item get playlistIndex -1 and null item fields.
        val assets = vids.mapNotNull { vid ->
            val file = files[vid] ?: return@mapNotNull null
            val item = byVersion[vid]
            AppliedAsset(
                contentVersionId = vid, localPath = file.localPath, sizeBytes = file.sizeBytes,
                playlistIndex = item?.position ?: -1,
                playlistItemId = item?.playlistItemId, bookingId = item?.bookingId,
                durationMs = item?.durationMs, widget = item?.widget,
            )
        }
        val applied = AppliedPackage(
            publicationId = pkg.publicationId,
            versionNo = pkg.versionNo,
            packageHash = pkg.packageHash,
            appliedAtMs = System.currentTimeMillis(),
            screenId = store.session?.screenId,
            assets = assets,
            items = builtItems,
            effectiveFromMs = IsoInstant.parseEpochMs(pkg.effectiveFrom),
            effectiveToMs = IsoInstant.parseEpochMs(pkg.effectiveTo),
        )
        // Saved before cleanup, which keeps files of this package and of the one returned by
        // store.loadPrevious().
        store.saveApplied(applied)
        cleanup(applied)
        return applied
    }

    /**
     * Удаляет файлы, не нужные ни текущему, ни предыдущему ([Store.loadPrevious]) пакету,
     * и брошенные .part старше часа.
     */
    private fun cleanup(applied: AppliedPackage) {
        // Files are kept by version id, so an asset shared by both packages is one file.
        val wanted = (applied.assets + (store.loadPrevious()?.assets ?: emptyList()))
            .map { it.contentVersionId }.toSet()
        val now = System.currentTimeMillis()
        store.mediaDir().listFiles()?.forEach { f ->
            val drop = if (f.name.endsWith(".part")) now - f.lastModified() > 3_600_000
                       else AssetFileNames.versionIdOf(f.name)?.let { it !in wanted } ?: false
            // .part files older than 3,600,000 ms are removed; named files are removed when their
            // id isn't wanted; names without an id are kept.
            if (drop && f.delete()) Log.i(TAG, "pruned ${f.name}")
        }
    }

    // ---- Конфиг / лого / фиды ----------------------------------------------------------

    private suspend fun pullConfig() {
        // pullConfig stores the new config and posts onConfig only on a 200.
        val resp = authed { Net.api.getConfig(it, store.configEtag) } ?: return
        if (resp.code() == 200) {
            // A 200 without a body keeps the old config but still stores the new ETag.
            resp.body()?.let { store.config = it }
            store.configEtag = resp.headers()["ETag"]
            main.post { listener?.onConfig() }
        }
        // Runs on every config poll, even after 304, so the logo follows the cached config.
        syncLogo()
    }

    private suspend fun syncLogo() {
        // With no logo configured, a stored logo is deleted and onLogo(null) posted once; later
        // polls find nothing stored and return.
        val logo = store.config?.ownerLogo ?: run {
            if (store.logoAssetId != null || store.logoPath != null) {
                store.logoPath?.let { File(it).delete() }
                store.logoAssetId = null; store.logoPath = null
                main.post { listener?.onLogo(null) }
            }
            return
        }
        // Same asset already on disk: nothing to do.
        if (logo.assetId == store.logoAssetId && store.logoPath != null) return
        val access = authed { resolveLogoUrl(logo, it) } ?: return
        val data = access.body()?.data
        if (!access.isSuccessful || data == null) {
            Log.w(TAG, "logo: HTTP ${access.code()}")
            return
        }
        // Logos live outside the media directory, so cleanup never removes them.
        val dir = File(context.filesDir, "branding").apply { mkdirs() }
        val downloaded = download(data.versionId, data.url, dir) ?: return
        val newPath = downloaded.localPath
        // Older logo files are deleted only after the new download succeeds.
        dir.listFiles()?.filter { it.path != newPath }?.forEach { it.delete() }
        store.logoAssetId = logo.assetId
        store.logoPath = newPath
        main.post { listener?.onLogo(newPath) }
    }

    /** Ленты — раз в 5 минут, с ETag. */
    private suspend fun pullFeeds() {
        val resp = authed { Net.api.getFeeds(it, store.feedsEtag) } ?: return
        // A 304 or an error keeps the cached feed and ETag.
        if (resp.code() != 200) return
        val text = resp.body()?.string() ?: return
        store.feedsJson = text
        store.feedsEtag = resp.headers()["ETag"]
        // The parse time is the fetch time now stored in the snapshot.
        feed = FeedParser.parse(text, System.currentTimeMillis())
        main.post { listener?.onFeed(feed) }
    }

    // ---- Heartbeat / команды -----------------------------------------------------------

    private suspend fun heartbeat(): Long {
        val sample = health.sample()
        // No publication id is reported unless the state is Ready.
        val applied = (state as? State.Ready)?.applied
        val req = HeartbeatRequest(
            connectivityStatus = "online",
            playbackStatus = if (playing) "playing" else "idle",
            eventAt = ServerClock.iso(ServerClock.now()),
            currentPublicationId = applied?.publicationId,
            cpuPct = sample.cpu,
            memPct = sample.mem,
            diskPct = sample.disk,
            playerVersion = BuildConfig.VERSION_NAME,
            playerVersionCode = BuildConfig.VERSION_CODE,
        )
        // With no session the heartbeat is skipped and retried in 60 s.
        val resp = authed { sendHeartbeat(req, it) } ?: return 60_000L
        // A 404 posts the reset but still returns an interval; the cancel stops the loop anyway.
        if (resp.code() == 404) main.post { sessionDead("heartbeat 404") }
        // Server interval clamped to 15–600 s: null gives 30,000 ms, 5 gives 15,000 ms, 900 gives
        // 600,000 ms.
        return (resp.body()?.nextPollIntervalSeconds ?: 30).coerceIn(15, 600) * 1000L
    }

    private suspend fun pollCommands() {
        val resp = authed { Net.api.getCommands(it) } ?: return
        // A failed or empty response is treated as no commands.
        val commands = resp.body()?.commands ?: emptyList()
        for (cmd in commands) {
            // A null reason is acknowledged as success; any text is sent as the failure.
            val reason: String? = when (cmd.commandKind) {
                "refresh_package", "sync" -> { store.packageEtag = null; scope.launch { runCatching { pullPackage() } } ; null }
                "refresh_token" ->{
                    // Forces a refresh; failures are swallowed and the command is still
                    // acknowledged as done.
                    runCatching { bearer(forceRefresh = true) }; null
                }
                "reboot" -> if (Root.reboot(context)) null else "reboot unavailable: ${Root.lastError}"
                "update" -> if (!Root.canInstall()) "no silent install (not system, no root): ${Root.lastError}"
                    else {
                        // Install runs in its own coroutine, so the ack below goes out without
                        // waiting for it.
                        scope.launch {
                            val token = bearer() ?: return@launch
                            updater.checkAndInstall(token)?.let { Log.w(TAG, "update: $it") }
                        }
                        null
                    }
                "restart" -> {
                    // Перезапуск с задержкой: подтверждение команды успевает уйти.
                    main.postDelayed({ Watchdog.restartNow(context) }, 2_000)
                    // The restart runs 2 s after posting, while the ack is sent now.
                    null
                }
                else -> "unsupported by lite"
            }
            // Every command is acknowledged, unsupported ones included; the ack response is not
            // checked.
            authed { ackPolledCommand(cmd, reason, it) }
            Log.i(TAG, "command ${cmd.commandKind} → ${reason ?: "ok"}")
        }
    }

    // ---- Доказательства ----------------------------------------------------------------

    private suspend fun uploadProofs() {
        // Pruning runs before any upload, whether or not a session exists.
        proofs.prune(System.currentTimeMillis())
        while (true) {
            // Takes up to 200 rows per round and repeats until the queue is empty or an upload
            // stops.
            val pending = proofs.pending(200)
            if (pending.isEmpty()) return
            val token = bearer() ?: return // нет живой сессии — доказательства подождут в очереди
            // ProofBatchUpload sends rows through uploadProofBatch with the token fetched above.
            val result = ProofBatchUpload.upload(pending) { batch -> uploadProofBatch(token, batch) }
            proofs.mark(result.accepted.map { it.idempotencyKey }, "sent")
            proofs.mark(result.rejected.map { it.idempotencyKey }, "rejected")
            // On a stop code the rest stays pending until the next run in 30 s.
            if (result.stoppedCode != null) {
                Log.w(TAG, "proofs stopped at HTTP ${result.stoppedCode}")
                return
            }
        }
    }

    // ---- Прочее ------------------------------------------------------------------------

    private fun publish(newState: State) {
        // State changes at once for background readers; the listener sees it only when the posted
        // runnable runs.
        state = newState
        // The listener is read when the runnable runs, so a listener set after this call still
        // gets the update.
        main.post { listener?.onState(newState) }
    }

    /** Колбэки — в главном потоке. */
    interface Listener {
        /**
         * All four callbacks are invoked from runnables posted to the main handler.
         */
        fun onState(state: State)
        fun onFeed(feed: FeedSnapshot?)
        fun onConfig() {}
        /**
         * A null path means the logo was removed.
         */
        fun onLogo(path: String?)
    }

    /**
     * Volatile because it is set from the UI and read from posted runnables.
     */
    @Volatile var listener: Listener? = null

    companion object {
        private const val TAG = "LiteRuntime"
        /**
         * Package poll every 60 s; the package response's ETag makes most polls a 304.
         */
        private const val PACKAGE_POLL_MS = 60_000L
        private const val FEEDS_POLL_MS = 300_000L
        private const val PROOF_UPLOAD_MS = 30_000L
        /**
         * Update loop tick: 10 minutes.
         */
        private const val UPDATE_TICK_MS = 600_000L
    }
}

/**
 * Resolves access URLs for the missing entries through [Net.api].
 */
internal suspend fun resolveAssetUrls(
    pkg: CurrentPackageResponse,
    missing: List<String>,
    bearer: String,
): Response<AssetsAccessResponse> = Net.api.resolveAssets(
    pkg.media.assetsAccessUrl,
    bearer,
    AssetsAccessRequest(missing),
)

/** Resolves the access URL for one owner logo. */
internal suspend fun resolveLogoUrl(logo: OwnerLogoDto, bearer: String): Response<LogoAccessResponse> =
    Net.api.resolveLogo(
        logo.accessUrl,
        bearer,
        LogoAccessRequest(logo.assetId),
    )

/** Sends a heartbeat and returns the raw response. */
internal suspend fun sendHeartbeat(
    request: HeartbeatRequest,
    bearer: String,
): Response<HeartbeatResponse> = Net.api.sendHeartbeat(bearer, request)

/** Fetches the pending commands list. */
internal suspend fun fetchPolledCommands(bearer: String): Response<DeviceCommandsResponse> =
    Net.api.getCommands(bearer)

/** Acknowledges one polled command, passing the failure text along. */
internal suspend fun ackPolledCommand(
    dto: DeviceCommandDto,
    failure: String?,
    bearer: String,
): Response<CommandAckResponse> = Net.api.ackCommand(
    dto.id,
    bearer,
    CommandAckRequest(failure),
)

/** Uploads one batch of proof rows and returns the HTTP status code. */
internal suspend fun uploadProofBatch(bearer: String, list: List<PlaybackEventDto>): Int =
    Net.api.uploadPlaybackEvents(
        bearer,
        PlaybackEventsUploadRequest(list),
    ).code()

/**
 * A simple crash-proof loop: waits [initialDelayMs], runs [body], and uses its returned delay
 * before the next iteration. [name] tags log output. Cancellable via the job's scope.
 */
internal suspend fun CoroutineScope.loop(
    initialDelayMs: Long,
    body: suspend () -> Long,
    name: String,
) {
    // Cancelling the scope's job during this delay ends the function with CancellationException.
    delay(initialDelayMs)
    while (isActive) {
        val sleep = try {
            body()
        } catch (e: Exception) {
            Log.w("LiteRuntime", "$name: ${e.javaClass.simpleName}: ${e.message}")
            // After a failure the next run waits 60 s, as in the member loop.
            60_000L
        }
        delay(sleep)
    }
}
