package com.evvirix.adnavplayer.lite

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.evvirix.adnavplayer.playback.FeedSnapshot
import com.evvirix.adnavplayer.runtime.AppVisibility

/**
 * Экран плеера (HOME): подписывается на [Runtime] и показывает пейринг и ожидание.
 * Вью собираются в коде.
 */
class PlayerActivity : Activity(), Runtime.Listener {

    private lateinit var runtime: Runtime
    private lateinit var code: TextView
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        code = label(64f)
        message = label(22f)
        val center = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(code)
            addView(message)
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(center, FrameLayout.LayoutParams(-1, -1))
        })
        runtime = (application as LiteApp).runtime
        runtime.listener = this
        onState(runtime.state)
        runtime.start()
    }

    override fun onResume() {
        super.onResume()
        AppVisibility.onResumed()
    }

    override fun onPause() {
        AppVisibility.onPaused()
        super.onPause()
    }

    override fun onDestroy() {
        if (runtime.listener === this) runtime.listener = null
        super.onDestroy()
    }

    override fun onState(state: Runtime.State) {
        when (state) {
            is Runtime.State.Pairing -> show(state.code, state.message)
            is Runtime.State.Waiting -> show(null, state.message)
            is Runtime.State.Ready -> show(null, null)
        }
    }

    override fun onFeed(feed: FeedSnapshot?) = Unit

    override fun onLogo(path: String?) = Unit

    private fun show(codeText: String?, messageText: String?) {
        code.text = codeText ?: ""
        message.text = messageText ?: ""
    }

    private fun label(sp: Float) = TextView(this).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        gravity = Gravity.CENTER
    }
}
