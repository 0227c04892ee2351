/*
 * Runs a full-screen player whose views are built in code. Runtime callbacks switch it between a
 * pairing or waiting message and playback of an applied package. play() builds a slot schedule.
 * decide() asks SlotScheduler what belongs on screen now and re-posts itself for the decision's
 * untilMs. start() puts an image (ended by a posted timer) or a MediaPlayer video on the canvas,
 * and finish()/end() close it, add a proof to runtime.proofs and advance the filler cursor. The
 * canvas sits inside OutputFrame, which maps one segment of it onto the screen according to the
 * OutputPlan computed in onConfig().
 */
package com.evvirix.adnavplayer.lite

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evvirix.adnavplayer.data.PlaybackEventDto
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.appliedpackage.OfflineCachePolicy
import com.evvirix.adnavplayer.data.download.AssetFileNames
import com.evvirix.adnavplayer.playback.AdExpiry
import com.evvirix.adnavplayer.playback.BrightnessSchedule
import com.evvirix.adnavplayer.playback.ClockFormat
import com.evvirix.adnavplayer.playback.ContentLayoutParser
import com.evvirix.adnavplayer.playback.DurationCheck
import com.evvirix.adnavplayer.playback.FeedSnapshot
import com.evvirix.adnavplayer.playback.FeedStaleness
import com.evvirix.adnavplayer.playback.FractionRect
import com.evvirix.adnavplayer.playback.IdlePromo
import com.evvirix.adnavplayer.playback.ImageSampling
import com.evvirix.adnavplayer.playback.LayoutGeometry
import com.evvirix.adnavplayer.playback.LayoutWidget
import com.evvirix.adnavplayer.playback.OutputLayoutPlanner
import com.evvirix.adnavplayer.playback.OutputLimits
import com.evvirix.adnavplayer.playback.OutputPlan
import com.evvirix.adnavplayer.playback.PackageWindow
import com.evvirix.adnavplayer.playback.PixelRect
import com.evvirix.adnavplayer.playback.PlaybackItem
import com.evvirix.adnavplayer.playback.PlaybackListBuilder
import com.evvirix.adnavplayer.playback.PlayerSurfacePolicy
import com.evvirix.adnavplayer.playback.PlayerSurfaceType
import com.evvirix.adnavplayer.playback.ProofKey
import com.evvirix.adnavplayer.playback.ScreenSettings
import com.evvirix.adnavplayer.playback.SlotScheduler
import com.evvirix.adnavplayer.playback.SlotScheduler.Decision
import com.evvirix.adnavplayer.playback.TickerSpeed
import com.evvirix.adnavplayer.playback.VolumePolicy
import com.evvirix.adnavplayer.playback.WidgetOverlayState
import com.evvirix.adnavplayer.playback.WidgetPosition
import com.evvirix.adnavplayer.playback.effectiveStripWidget
import com.evvirix.adnavplayer.playback.resolveVariant
import com.evvirix.adnavplayer.runtime.AppVisibility

/**
 * Экран плеера (HOME): подписывается на [Runtime], показывает пейринг и ожидание и играет
 * применённый пакет по [SlotScheduler]. Без медиа — заставка [IdlePromoView]; поверх всего —
 * [StatusBadge]. Конфиг задаёт яркость, громкость и выходной макет ([OutputLayoutPlanner]).
 * Вью собираются в коде.
 */
class PlayerActivity : Activity(), Runtime.Listener {

    /**
     * Taken from LiteApp in onCreate; this activity registers itself as its listener and detaches
     * on destroy.
     */
    private lateinit var runtime: Runtime
    private lateinit var code: TextView
    private lateinit var message: TextView
    private lateinit var center: LinearLayout
    /** Выходной кадр: переносит сегмент холста на экран. */
    private lateinit var output: OutputFrame
    /** Холст контента: заставка, медиа, виджеты раскладки и полоса. */
    private lateinit var canvas: FrameLayout
    /**
     * Must stay child 0 of the canvas, because clearMedia() removes every child after index 0.
     */
    private lateinit var idle: IdlePromoView
    /**
     * One layer reused for every item: start() adds it to the canvas again and clearMedia() takes
     * it off.
     */
    private lateinit var widgets: WidgetLayer
    private lateinit var badge: StatusBadge

    /**
     * Null means there is no output layout, so the canvas fills the screen and OutputFrame draws
     * without a transform.
     */
    private var plan: OutputPlan? = null
    /**
     * Rebuilt by each onConfig(); applyBrightness() reads it on every minute tick.
     */
    private var settings = ScreenSettings.NONE
    /**
     * Reposts itself every STATUS_MS (5 s); onDestroy() removes it.
     */
    private val statusTick = object : Runnable {
        override fun run() {
            badge.status = ScreenStatus.compute(this@PlayerActivity, runtime.store::mediaDir, runtime.playing)
            main.postDelayed(this, STATUS_MS)
        }
    }
    /**
     * Re-applied every minute because the effective brightness depends on ServerClock.now() and
     * the schedule rules, not only on config changes.
     */
    private val brightnessTick = object : Runnable {
        override fun run() {
            applyBrightness()
            main.postDelayed(this, BRIGHTNESS_MS)
        }
    }

    /**
     * All ticks, image timers and deferred finishes run through this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The single scheduling runnable; decide() removes it before posting it again, so at most one
     * is pending.
     */
    private val tick = Runnable { decide() }

    /**
     * Compared in onState() so that a Ready state with an equal package does not restart playback.
     */
    private var applied: AppliedPackage? = null
    private var schedule: SlotScheduler.Schedule? = null
    /**
     * MIN_VALUE means no window yet, so the first decide() always sees a new window and clears
     * playedSlots.
     */
    private var windowStart = Long.MIN_VALUE
    /**
     * Slot keys of ads already started in the current window, passed to SlotScheduler.decide;
     * cleared whenever the window start changes.
     */
    private val playedSlots = HashSet<String>()
    /**
     * Filler/loop position handed to the scheduler; end() increments it after each filler or loop
     * item, including interrupted ones.
     */
    private var cursor = 0
    /**
     * The only item on screen; callbacks compare against it by identity, so stale ones are
     * ignored.
     */
    private var current: Showing? = null

    /** Элемент на экране: для доказательства показа и окончания. */
    private class Showing(val item: PlaybackItem, val decision: Decision, val startedMs: Long, val slotStartMs: Long?) {
        /**
         * Set only for video; end() nulls it before release(), and the surface callbacks check it
         * to avoid touching a released player.
         */
        var player: MediaPlayer? = null
        /**
         * Set only for images: the timer that ends the item, which end() removes if the item stops
         * early.
         */
        var done: Runnable? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the panel on and hides the status bar for unattended display.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        code = label(64f)
        message = label(22f)
        center = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, 24)
            addView(code)
            addView(message)
        }
        idle = IdlePromoView(this)
        // The idle promo is added first so it keeps index 0 under all media.
        canvas = FrameLayout(this).apply { addView(idle, FrameLayout.LayoutParams(-1, -1)) }
        output = OutputFrame().apply { addView(canvas, FrameLayout.LayoutParams(-1, -1)) }
        widgets = WidgetLayer(this)
        badge = StatusBadge(this)
        // Z-order from bottom: the output frame with the canvas, then the centred labels, then the
        // badge on top.
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(output, FrameLayout.LayoutParams(-1, -1))
            addView(center, FrameLayout.LayoutParams(-1, -1))
            addView(badge, FrameLayout.LayoutParams(-1, -1))
        })
        runtime = (application as LiteApp).runtime
        // The listener is set before the direct calls below and before start(), so no callback is
        // missed in between.
        runtime.listener = this
        // These three calls sync the screen with state the runtime already holds (config, logo,
        // current state) before it starts.
        onConfig()
        onLogo(runtime.store.logoPath)
        onState(runtime.state)
        runtime.start()
        widgets.feed = runtime.feed
        main.post(statusTick)
        // The first brightness tick waits a minute because onConfig() above has just applied the
        // brightness.
        main.postDelayed(brightnessTick, BRIGHTNESS_MS)
    }

    override fun onResume() {
        super.onResume()
        AppVisibility.onResumed()
    }

    override fun onPause() {
        AppVisibility.onPaused()
        super.onPause()
    }

    /**
     * Ticks are removed first; stop() then records the current item as interrupted. The listener
     * is cleared only if it still points to this instance.
     */
    override fun onDestroy() {
        main.removeCallbacks(statusTick)
        main.removeCallbacks(brightnessTick)
        stop()
        if (runtime.listener === this) runtime.listener = null
        super.onDestroy()
    }

    /**
     * Pairing also hides the promo so the code stands alone. Ready restarts playback only when the
     * package differs by equality from the one applied.
     */
    override fun onState(state: Runtime.State) {
        when (state) {
            is Runtime.State.Pairing -> { stop(); show(state.code, state.message); idle.visibility = View.GONE }
            is Runtime.State.Waiting -> { stop(); show(null, state.message) }
            is Runtime.State.Ready -> if (state.applied != applied) play(state.applied)
        }
    }

    override fun onFeed(feed: FeedSnapshot?) {
        widgets.feed = feed
    }

    /**
     * BitmapFactory.decodeFile returns null for an unreadable file, which leaves the promo without
     * a logo.
     */
    override fun onLogo(path: String?) {
        idle.logo = path?.let { BitmapFactory.decodeFile(it) }
    }

    /** Конфиг: заставка, выходной макет, яркость и громкость. */
    override fun onConfig() {
        val config = runtime.store.config
        idle.promo = IdlePromo.from(config?.idlePromo)
        // Re-shows the current texts so the gravity is recomputed for the new promo; an empty code
        // text is passed as null.
        show(code.text.toString().ifEmpty { null }, message.text.toString())
        val screen = config?.screen
        settings = ScreenSettings(screen?.brightnessPct, screen?.volumePct,
            BrightnessSchedule.parseRules(screen?.brightnessRules), config?.timezone)
        applyBrightness()
        current?.player?.let { applyVolume(it) }
        // If the policy asks for it, the system music stream is set to its maximum with no UI flag
        // (0), and per-player volume then scales from there.
        if (VolumePolicy.shouldMaximizeSystemStream(settings.volumePct)) {
            val audio = getSystemService(AUDIO_SERVICE) as AudioManager
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        }
        // Null when the config defines no output layout for this screen under the Lite limits.
        val newPlan = OutputLayoutPlanner.plan(config, OutputLimits.LITE, runtime.store.session?.screenId)
        widgets.timezone = newPlan?.primary?.timezone ?: config?.timezone
        // The canvas is resized only when the plan changes; -1 is MATCH_PARENT, used when there is
        // no plan.
        if (newPlan != plan) {
            plan = newPlan
            canvas.layoutParams = FrameLayout.LayoutParams(newPlan?.primary?.canvasW ?: -1, newPlan?.primary?.canvasH ?: -1)
            output.invalidate()
        }
    }

    /**
     * For example, an effective 40 % becomes 0.4f. A null result (no setting) falls back to
     * BRIGHTNESS_OVERRIDE_NONE, which hands control back to the system brightness.
     */
    private fun applyBrightness() {
        val pct = BrightnessSchedule.safePct(BrightnessSchedule.effectivePct(settings.brightnessPct, settings.rules,
            ServerClock.now(), settings.timezone))
        window.attributes = window.attributes.apply {
            screenBrightness = pct?.div(100f) ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
    }

    /**
     * When the policy returns null, the player keeps its default volume.
     */
    private fun applyVolume(mp: MediaPlayer) {
        VolumePolicy.playerVolume(settings.volumePct)?.let { mp.setVolume(it, it) }
    }

    private fun show(codeText: String?, messageText: String?) {
        code.text = codeText ?: ""
        message.text = messageText ?: ""
        // Над заставкой сообщение уходит вниз, чтобы не закрывать её текст.
        center.gravity = if (codeText == null && idle.promo != null) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.CENTER
    }

    private fun label(sp: Float) = TextView(this).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        gravity = Gravity.CENTER
    }

    // ---- Воспроизведение ---------------------------------------------------------------

    /** Новый пакет заменяет текущее расписание; играет только пакет, целиком лежащий на диске. */
    private fun play(pkg: AppliedPackage) {
        // stop() first ends and records the old item and clears all schedule state.
        stop()
        applied = pkg
        show(null, null)
        // When the package is not playable offline, applied stays set but schedule stays null.
        // decide() is then a no-op, and onState() will not retry the same package.
        if (!OfflineCachePolicy.isPlayableOffline(pkg)) {
            Log.w(TAG, "package ${pkg.publicationId} is not playable offline")
            return
        }
        schedule = SlotScheduler.Schedule.build(PlaybackListBuilder.fromApplied(pkg))
        decide()
    }

    /**
     * end() runs before clearMedia() so the proof is recorded and the player released while
     * current still points at the item.
     */
    private fun stop() {
        main.removeCallbacks(tick)
        end(OUTCOME_INTERRUPTED)
        clearMedia()
        applied = null
        schedule = null
        windowStart = Long.MIN_VALUE
        playedSlots.clear()
        cursor = 0
    }

    /** Следующее решение — когда элемент закончится или к untilMs, что раньше. */
    private fun decide() {
        // The pending tick is dropped first, whether decide() came from the timer or from
        // finish().
        main.removeCallbacks(tick)
        val s = schedule ?: return
        val pkg = applied ?: return
        val now = ServerClock.now()
        val start = PackageWindow.windowStartMs(now, s.windowMs)
        // Entering a new window forgets which ad slots were played in the previous one.
        if (start != windowStart) { windowStart = start; playedSlots.clear() }
        val d = SlotScheduler.decide(s, now, start, playedSlots, cursor,
            adsAllowed = AdExpiry.adsAllowed(pkg.effectiveToMs, now))
        when (d) {
            is Decision.PlayAd -> {
                // The slot is marked played before start(), so an immediate error cannot make the
                // same slot play twice in this window.
                playedSlots += d.ad.slotKey
                // The slot start is the window start plus the offset (for example 600000 + 30000 =
                // 630000 ms). It becomes part of the proof key, and lateMs lets playback catch up.
                start(d.ad.item, d, d.lateMs, start + d.ad.offsetMs)
            }
            is Decision.PlayFiller -> start(d.item, d, 0, null)
            is Decision.PlayLoop -> start(d.item, d, 0, null)
            is Decision.Wait -> Unit
            is Decision.Idle -> { end(OUTCOME_INTERRUPTED); clearMedia() }
        }
        // A deadline already past gives a delay of 0, so the next decision runs at once.
        main.postDelayed(tick, (d.untilMs - now).coerceAtLeast(0))
    }

    private fun start(base: PlaybackItem, decision: Decision, lateMs: Long, slotStartMs: Long?) {
        // Any item still on screen is closed as interrupted before the new one is laid out.
        end(OUTCOME_INTERRUPTED)
        clearMedia()
        val now = ServerClock.now()
        val timezone = runtime.store.config?.timezone
        // The variant is chosen at show time from the current weather tags and time in the config
        // timezone.
        val item = base.resolveVariant(FeedStaleness.weatherTags(runtime.feed, now), now, timezone)
        val showing = Showing(item, decision, now, slotStartMs)
        Log.i(TAG, "play ${SlotScheduler.kindLabel(decision)} ${item.contentVersionId}")
        current = showing
        runtime.playing = true
        idle.visibility = View.GONE

        // Canvas size comes from the plan, then the laid-out frame size, then the display size, so
        // the first item before layout still gets real dimensions.
        val canvasW = plan?.primary?.canvasW ?: output.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val canvasH = plan?.primary?.canvasH ?: output.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
        val layout = item.layout
        val area = if (layout != null) LayoutGeometry.toPixels(layout.video, canvasW, canvasH)
                   else LayoutGeometry.fullScreen(canvasW, canvasH)
        canvas.setBackgroundColor(layout?.backgroundArgb ?: Color.BLACK)

        if (AssetFileNames.isImage(item.localPath)) {
            canvas.addView(image(item.localPath, area), params(area))
            // The timer subtracts lateMs from the duration: 10000 ms with 3000 ms late gives 7000
            // ms. A missing or non-positive duration uses NOMINAL_DURATION_MS.
            showing.done = Runnable { finish(showing, OUTCOME_COMPLETED) }
                .also { main.postDelayed(it, (item.durationMs?.toLong()?.takeIf { ms -> ms > 0 } ?: SlotScheduler.NOMINAL_DURATION_MS) - lateMs) }
        } else {
            video(showing, lateMs, area)
        }

        // Widgets are added after the media and the strip last, so each draws above the previous
        // one.
        widgets.show(layout, canvasW, canvasH)
        canvas.addView(widgets, FrameLayout.LayoutParams(canvasW, canvasH))
        strip(item.effectiveStripWidget(), canvasW, canvasH)
    }

    private fun image(path: String, area: PixelRect): ImageView {
        // The first pass reads only the size; the second decodes with a sample size fitted to the
        // target area to limit bitmap memory.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = ImageSampling.inSampleSize(bounds.outWidth, bounds.outHeight, area.width, area.height)
        }
        return ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(BitmapFactory.decodeFile(path, opts))
        }
    }

    /** Видео: MediaPlayer стартует сразу, поверхность подключается, когда она появится. */
    private fun video(showing: Showing, lateMs: Long, area: PixelRect) {
        val item = showing.item
        val mp = MediaPlayer()
        showing.player = mp
        applyVolume(mp)
        mp.setOnPreparedListener {
            // A duration mismatch against the package is only logged; playback still starts.
            DurationCheck.mismatchMs(item.durationMs, it.duration.toLong())?.let { diff ->
                Log.w(TAG, "${item.contentVersionId}: ${DurationCheck.describe(item.durationMs!!, it.duration.toLong(), diff)}")
            }
            it.start()
            // A late start skips ahead by lateMs so the slot ends on time.
            if (lateMs > 0) it.seekTo(lateMs.toInt())
        }
        // finish() ignores this callback if the item was already replaced.
        mp.setOnCompletionListener { finish(showing, OUTCOME_COMPLETED) }
        mp.setOnErrorListener { _, what, extra ->
            Log.w(TAG, "${item.contentVersionId}: media error $what/$extra")
            finish(showing, OUTCOME_ERROR)
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        val view: View = when (PlayerSurfacePolicy.choose(BuildConfig.DEBUG, false)) {
            PlayerSurfaceType.TEXTURE_VIEW -> TextureView(this).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                        // The identity check skips a surface that arrives after end() has released
                        // this player.
                        if (showing.player === mp) mp.setSurface(Surface(st))
                    }
                    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = Unit
                    override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true
                    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
                }
            }
            PlayerSurfaceType.SURFACE_VIEW -> SurfaceView(this).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(h: SurfaceHolder) { if (showing.player === mp) mp.setDisplay(h) }
                    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) = Unit
                    override fun surfaceDestroyed(h: SurfaceHolder) = Unit
                })
            }
        }
        // The view is added before prepareAsync(), so its surface can appear while the player
        // prepares.
        canvas.addView(view, params(area))
        try {
            mp.setDataSource(item.localPath)
            mp.prepareAsync()
        } catch (e: Exception) {
            Log.w(TAG, "${item.contentVersionId}: ${e.message}")
            // The finish is posted rather than called directly so it runs after start() returns.
            // Otherwise the next item would start inside this call, and the outer start() would
            // then add widgets and a strip over it.
            main.post { finish(showing, OUTCOME_ERROR) }
        }
    }

    /** Полоса без раскладки: часы или бегущая строка у верхнего или нижнего края холста. */
    private fun strip(state: WidgetOverlayState, canvasW: Int, canvasH: Int) {
        // The None case returns without adding any view.
        val (position, view) = when (state) {
            is WidgetOverlayState.Clock -> state.position to ClockView(this,
                LayoutWidget.Clock("strip", FractionRect(0f, 0f, 1f, 1f), 1, Color.WHITE, ContentLayoutParser.DEFAULT_WIDGET_BG, ClockFormat.TIME_DATE)) { widgets.timezone }
            is WidgetOverlayState.Ticker -> state.position to
                TickerView(this, ContentLayoutParser.DEFAULT_WIDGET_BG, Color.WHITE, TickerSpeed.NORMAL.dpPerSec) { state.text }
            WidgetOverlayState.None -> return
        }
        // Example: canvasH 1080 gives a 108 px strip, placed at topMargin 0 for TOP or 972 for the
        // bottom.
        val h = (canvasH * STRIP_HEIGHT).toInt()
        canvas.addView(view, FrameLayout.LayoutParams(canvasW, h).apply {
            topMargin = if (position == WidgetPosition.TOP) 0 else canvasH - h
        })
    }

    private fun params(area: PixelRect) = FrameLayout.LayoutParams(area.width, area.height).apply {
        leftMargin = area.left; topMargin = area.top
    }

    /** Конец элемента по его собственной причине; дальше — новое решение. */
    private fun finish(showing: Showing, outcome: String) {
        // Identity check: a timer or player callback of an item that is no longer current does
        // nothing.
        if (current !== showing) return
        end(outcome)
        decide()
    }

    /** Закрывает текущий элемент: освобождает плеер и кладёт доказательство показа. */
    private fun end(outcome: String) {
        val c = current ?: return
        // current is cleared first, so a callback triggered during release sees no current item
        // and returns.
        current = null
        runtime.playing = false
        c.done?.let { main.removeCallbacks(it) }
        c.player?.let { c.player = null; it.release() }
        // Only filler and loop items advance the cursor; ads are tracked through playedSlots
        // instead.
        if (c.decision is Decision.PlayFiller || c.decision is Decision.PlayLoop) cursor++
        val pkg = applied ?: return
        val itemId = c.item.playlistItemId ?: return
        val endedMs = ServerClock.now()
        // The key is per slot for ads (e.g. "a:slot:5000") and per start otherwise (e.g.
        // "a:1234"), so re-adding the same show keeps one row.
        runtime.proofs.add(PlaybackEventDto(
            publicationId = pkg.publicationId,
            playlistItemId = itemId,
            screenId = runtime.store.session?.screenId.orEmpty(),
            contentVersionId = c.item.contentVersionId,
            bookingId = c.item.bookingId,
            startedAt = ServerClock.iso(c.startedMs),
            endedAt = ServerClock.iso(endedMs),
            actualDurationMs = endedMs - c.startedMs,
            outcome = outcome,
            idempotencyKey = ProofKey.of(itemId, c.slotStartMs, c.startedMs),
        ))
    }

    /** Убирает медиа с холста; остаётся заставка. */
    private fun clearMedia() {
        // Removes every child except the idle view at index 0, including the widget layer.
        canvas.removeViews(1, canvas.childCount - 1)
        canvas.setBackgroundColor(Color.BLACK)
        idle.visibility = View.VISIBLE
    }

    /**
     * Выходной кадр outputW×outputH, растянутый на экран: исходный прямоугольник сегмента холста
     * встаёт в dstX,dstY с поворотом и отражением ([com.evvirix.adnavplayer.playback.OutputSegment.mapToOutput]).
     * Без плана холст занимает весь экран.
     */
    private inner class OutputFrame : FrameLayout(this@PlayerActivity) {
        /**
         * Maps three segment corners to their output positions, giving an affine matrix that
         * covers translation, rotation and reflection. It then scales output-frame units to the
         * view size (outputW 1920 on a 960 px view gives 0.5). Clipping keeps the rest of the
         * canvas hidden.
         */
        override fun dispatchDraw(c: Canvas) {
            val p = plan ?: return super.dispatchDraw(c)
            val s = p.primary.segment
            val corners = listOf(s.srcX to s.srcY, s.srcX + s.srcW to s.srcY, s.srcX to s.srcY + s.srcH)
            val src = corners.flatMap { (x, y) -> listOf(x.toFloat(), y.toFloat()) }.toFloatArray()
            val dst = corners.flatMap { (x, y) -> s.mapToOutput(x.toDouble(), y.toDouble()).toList().map { it.toFloat() } }.toFloatArray()
            val m = Matrix().apply {
                setPolyToPoly(src, 0, dst, 0, 3)
                postScale(width.toFloat() / p.outputW, height.toFloat() / p.outputH)
            }
            c.save()
            c.concat(m)
            c.clipRect(s.srcX, s.srcY, s.srcX + s.srcW, s.srcY + s.srcH)
            super.dispatchDraw(c)
            c.restore()
        }
    }

    private companion object {
        const val TAG = "LitePlayer"
        const val OUTCOME_COMPLETED = "completed"
        const val OUTCOME_INTERRUPTED = "interrupted"
        const val OUTCOME_ERROR = "error"
        /**
         * Interval of the status badge refresh; BRIGHTNESS_MS below is that of the brightness
         * re-apply.
         */
        const val STATUS_MS = 5_000L
        const val BRIGHTNESS_MS = 60_000L
        /** Высота полосы — доля высоты холста. */
        const val STRIP_HEIGHT = 0.1f
    }
}
