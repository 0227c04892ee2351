package com.evvirix.adnavplayer.lite

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import com.evvirix.adnavplayer.playback.ScreenStatusPolicy

/**
 * Статус-бейдж в правом верхнем углу: цветная точка (зелёный/синий/жёлтый/красный по уровню) и,
 * если текст статуса не null, тёмная плашка с краткой причиной слева от точки. Уровень и текст —
 * из [ScreenStatusPolicy.Status]; здесь только отрисовка.
 *
 * Отрисовка обёрнута в try/catch: сбой рисования не должен ронять вью — кадр пропускается.
 */
class StatusBadge(context: Context) : View(context) {
    /**
     * Density is clamped to at least 1, so on low-density screens the badge is never smaller than
     * its pixel sizes.
     */
    private val density = resources.displayMetrics.density.coerceAtLeast(1f)
    private val dotR = 7f * density            // радиус точки
    private val pad = 8f * density             // отступ от правого/верхнего краёв
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.5f * density; color = Color.argb(160, 0, 0, 0)
    }
    private val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(190, 0, 0, 0) }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 15f * density; typeface = Typeface.DEFAULT_BOLD
    }
    private val rect = RectF()

    /** Текущий статус. Инвалидируем только при реальном изменении. */
    var status: ScreenStatusPolicy.Status = ScreenStatusPolicy.Status(ScreenStatusPolicy.Level.OK, null)
        set(v) {
            // Status is compared by value, so assigning an equal status on every poll causes no
            // redraw.
            if (v != field) {
                field = v
                invalidate()
            }
        }

    override fun onDraw(canvas: Canvas) {
        try {
            val cx = width - pad - dotR          // центр точки по X — у правого края
            val cy = pad + dotR                  // центр точки по Y — у верхнего края
            // The pill is drawn before the dot so the dot sits on top of the pill's right end.
            status.text?.let { txt ->
                val w = text.measureText(txt)
                // Плашка: горизонтальная pill левее точки, по высоте чуть больше точки.
                rect.set(cx - dotR - 10f * density - w - 10f * density, pad - 4f * density,
                         width - pad + 4f * density, cy + dotR + 4f * density)
                // A corner radius of half the height turns both ends into semicircles.
                canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, pill)
                // Centers the text vertically on the dot: ascent is negative, so subtracting the
                // mean of ascent and descent lowers the baseline to the optical middle.
                val baseline = cy - (text.ascent() + text.descent()) / 2f
                // The text starts 8 dp left of the dot's edge, while the pill extends 10 dp past
                // it, leaving a 2 dp margin around the text.
                canvas.drawText(txt, cx - dotR - 8f * density - w, baseline, text)
            }
            dot.color = when (status.level) {
                ScreenStatusPolicy.Level.OK -> Color.rgb(0x2E, 0xCC, 0x71)
                ScreenStatusPolicy.Level.INFO -> Color.rgb(0x34, 0x98, 0xDB)
                ScreenStatusPolicy.Level.WARN -> Color.rgb(0xF3, 0x9C, 0x12)
                ScreenStatusPolicy.Level.ERROR -> Color.rgb(0xE7, 0x4C, 0x3C)
            }
            canvas.drawCircle(cx, cy, dotR, dot)
            // A dark outline around the dot keeps it visible on light content.
            canvas.drawCircle(cx, cy, dotR, ring)
        } catch (e: Throwable) {
            // Сбой отрисовки → пропускаем кадр, не падаем.
        }
    }
}
