package com.evvirix.adnavplayer.lite

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** A mock device server that answers by path (the longest registered suffix wins) and keeps every request. */
class TestServer {
    /**
     * Requests are answered through the dispatcher, never through a response queue.
     */
    val server = MockWebServer()
    /**
     * The dispatcher adds from server threads while tests read, hence a copy-on-write list.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Routes may be replaced while requests are being served.
     */
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The query string takes no part in matching.
                val path = request.path.substringBefore('?')
                // When "/current" and "/packages/current" both match, the longer one answers.
                val route = routes.keys.filter { path.endsWith(it) }.maxByOrNull { it.length }
                // A path with no route gets 404.
                return route?.let { routes[it]!!(request) } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    /**
     * Registering a path again replaces its earlier answer.
     */
    fun on(path: String, answer: (RecordedRequest) -> MockResponse) { routes[path] = answer }

    fun url(path: String = "/") = server.url(path).toString()

    /**
     * Matches by suffix like the dispatcher, but counts every matching request.
     */
    fun calls(path: String) = requests.filter { it.path.substringBefore('?').endsWith(path) }
}

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** Runs the main looper until [done] holds; the runtime's loops work on real time. */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs the tasks queued on the paused main looper before each check.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The condition is checked once more before the deadline can fail the wait.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(25)
    }
}

/** [view] and every view under it. */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

inline fun <reified T : View> find(view: View): List<T> = views(view).filterIsInstance<T>()

/** Every text shown under [view]. */
fun texts(view: View): List<String> = find<TextView>(view).map { it.text.toString() }

/** A canvas that keeps every text drawn on it, with its colour. */
class Recorder(val bitmap: Bitmap) : Canvas(bitmap) {
    val texts = mutableListOf<Pair<String, Int>>()
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        texts += text to paint.color
        super.drawText(text, x, y, paint)
    }
    fun strings() = texts.map { it.first }
    fun pixels(): IntArray = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    fun hasColor(argb: Int): Boolean = pixels().any { it == argb }
}

/** Lays [view] out at [w]×[h] and draws it into a [Recorder]. */
fun record(view: View, w: Int, h: Int): Recorder {
    view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, w, h)
    return Recorder(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)).also { view.draw(it) }
}

/** [ms] as an HTTP `Date` header (whole seconds). */
fun httpDate(ms: Long): String =
    SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }.format(ms)

/** A [w]×[h] PNG in [file]: its left half [left], its right half [right]. */
fun writePng(file: File, w: Int, h: Int, left: Int, right: Int = left): File = file.apply {
    val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    // For an odd width the middle column takes right: w 5 gives columns 0–1 left and 2–4 right.
    for (x in 0 until w) for (y in 0 until h) b.setPixel(x, y, if (x < w / 2) left else right)
    outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
