package com.evvirix.adnavplayer.playback

/**
 * Что показывать на слое виджетов поверх видео (результат решения
 * WidgetOverlayModel).
 */
sealed interface WidgetOverlayState {
    /** Ничего не рисуем. */
    data object None : WidgetOverlayState

    /** Часы. */
    data class Clock(val position: WidgetPosition) : WidgetOverlayState

    /** Бегущая строка с произвольным текстом из config.text. */
    data class Ticker(val position: WidgetPosition, val text: String) : WidgetOverlayState
}
