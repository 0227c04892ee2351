package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.WidgetConfigDto
import com.evvirix.adnavplayer.data.WidgetDto
import com.evvirix.adnavplayer.data.appliedpackage.AppliedWidget
import java.util.Locale

/**
 * Чистое (без android/compose) решение **что показывать поверх видео** из
 * «прошитого в слот» AppliedWidget или из сырой WidgetDto.
 *
 * Сейчас два вида виджетов: `clock` (часы) и `ticker` (бегущая строка
 * с текстом из config.text). Текст ограничиваем [MAX_TICKER_TEXT], пустой
 * текст `ticker` → None (нечего рисовать). Неизвестная/пустая `kind` →
 * [WidgetOverlayState.None].
 */
object WidgetOverlayModel {

    const val KIND_CLOCK = "clock"
    const val KIND_TICKER = "ticker"

    /** Потолок длины бегущей строки. */
    const val MAX_TICKER_TEXT = 200

    /**
     * Решить, что рисовать на слое оверлея, из **сырой DTO**. kind берётся
     * из DTO, position и text — из её config; null dto/config → соответствующие
     * поля null (kind null → [WidgetOverlayState.None], position null →
     * [WidgetPosition.BOTTOM]).
     */
    fun fromDto(dto: WidgetDto?): WidgetOverlayState = from(
        kind = dto?.kind,
        position = dto?.config?.position,
        text = dto?.config?.text,
    )

    /**
     * Решить, какой виджет рисовать, из «прошитого в слот» [AppliedWidget].
     * position несёт строка ("top"/"bottom"), text — строка.
     */
    fun fromApplied(widget: AppliedWidget?): WidgetOverlayState = from(
        kind = widget?.kind,
        position = widget?.position,
        text = widget?.text,
    )

    /**
     * Привести **сырую DTO** к [AppliedWidget] для прошивки в слот
     * применения: kind как есть, position и text — из config. null dto → null
     * (режим без виджета).
     */
    fun toApplied(dto: WidgetDto?): AppliedWidget? {
        // A DTO with a null config still becomes an AppliedWidget, just with a null position and
        // text.
        if (dto == null) return null
        return AppliedWidget(
            kind = dto.kind,
            position = dto.config?.position,
            text = dto.config?.text,
        )
    }

    /**
     * Ядро решения, общее для [fromDto] и [fromApplied]: нормализует
     * kind/position/text и отдаёт состояние рендера. Null/неизвестный kind
     * и пустой после trim текст бегущей строки → [WidgetOverlayState.None]
     * (нечего рисовать). Текст бегущей строки обрезается до [MAX_TICKER_TEXT].
     */
    fun from(kind: String?, position: String?, text: String?): WidgetOverlayState {
        // The position is parsed even when the result is None, and in that case it is discarded.
        val pos = parsePosition(position)
        // Matching ignores case and surrounding spaces, so " Clock " also selects clock.
        // Locale.ROOT keeps lowercase from following the device locale.
        return when (kind?.trim()?.lowercase(Locale.ROOT)) {
            KIND_CLOCK -> WidgetOverlayState.Clock(pos)
            KIND_TICKER -> {
                // Trimming happens before the cut, so the limit counts characters after trimming.
                // For example, 250 characters padded with spaces become their first 200.
                val clean = (text ?: "").trim().take(MAX_TICKER_TEXT)
                if (clean.isEmpty()) {
                    // бегущая строка без текста — не рисуем «пустую полосу».
                    WidgetOverlayState.None
                } else {
                    WidgetOverlayState.Ticker(pos, clean)
                }
            }
            else -> WidgetOverlayState.None
        }
    }

    /** position из конфига: "top" → TOP, всё остальное / null → BOTTOM. */
    fun parsePosition(raw: String?): WidgetPosition =
        when (raw?.trim()?.lowercase(Locale.ROOT)) {
            "top" -> WidgetPosition.TOP
            else -> WidgetPosition.BOTTOM
        }

    /** Короткое имя состояния. */
    fun label(state: WidgetOverlayState): String = when (state) {
        is WidgetOverlayState.None -> "нет"
        is WidgetOverlayState.Clock -> "часы"
        is WidgetOverlayState.Ticker -> "бегущая строка"
    }
}
