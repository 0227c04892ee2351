/*
 * Horizontal alignment choices that fitText uses to place text within its box.
 */
package com.evvirix.adnavplayer.lite

internal enum class Align { START, CENTER, END }
