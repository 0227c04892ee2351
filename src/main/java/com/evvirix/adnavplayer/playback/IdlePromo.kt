package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.IdlePromoDto

/**
 * Промо-заставка: заголовок, телефон и необязательная пометка, с цветами,
 * шрифтом и начертанием.
 */
data class IdlePromo(
    val headline: String,
    val phone: String,
    val note: String?,
    /** Фон — сплошной цвет ARGB (как цвет текста/телефона). */
    val backgroundArgb: Int,
    val textArgb: Int,
    val phoneArgb: Int,
    val font: Font,
    val bold: Boolean,
    val uppercase: Boolean,
    val showLogo: Boolean,
) {
    /**
     * Any font value other than serif, condensed or mono, null included, maps to SANS.
     */
    enum class Font { SANS, SERIF, CONDENSED, MONO }

    companion object {
        /** Заголовок по умолчанию, если не задан в настройке. */
        const val DEFAULT_HEADLINE = "Место для вашей рекламы"

        private const val DEFAULT_BG = 0xFF0B1220.toInt() // почти чёрный #0B1220
        private const val DEFAULT_TEXT = 0xFFFFFFFF.toInt() // белый
        private const val DEFAULT_PHONE = 0xFFFFC400.toInt() // жёлтый акцент

        /**
         * Конвертация из настройки; null, если телефон пуст. Отсутствующие или
         * невалидные поля получают значения по умолчанию.
         * Фон сплошной: [IdlePromoDto.backgroundColor] — #RRGGBB (иначе дефолт).
         */
        fun from(dto: IdlePromoDto?): IdlePromo? {
            dto ?: return null
            // A promo is never built without a phone: a phone that is null, blank or only
            // whitespace yields null for the whole promo.
            val phone = clean(dto.phone) ?: return null
            return IdlePromo(
                headline = clean(dto.headline) ?: DEFAULT_HEADLINE,
                phone = phone,
                note = clean(dto.note),
                backgroundArgb = parseColor(dto.backgroundColor) ?: DEFAULT_BG,
                textArgb = parseColor(dto.textColor) ?: DEFAULT_TEXT,
                phoneArgb = parseColor(dto.phoneColor) ?: DEFAULT_PHONE,
                font = when (dto.font) {
                    "serif" -> Font.SERIF
                    "condensed" -> Font.CONDENSED
                    "mono" -> Font.MONO
                    else -> Font.SANS
                },
                bold = dto.weight != "regular", // по умолчанию жирный
                uppercase = dto.uppercase == true,
                showLogo = dto.showLogo != false, // по умолчанию лого показано
            )
        }

        /** `#RRGGBB` → ARGB с непрозрачной альфой; null при невалидном формате. */
        fun parseColor(hex: String?): Int? {
            // Only the six-digit #RRGGBB form is accepted; "#RGB", "#AARRGGBB" and a missing '#'
            // all return null.
            if (hex == null || hex.length != 7 || hex[0] != '#') return null
            // A 7-character string can still fail here (for example "#12G456"), and it then falls
            // back to the default colour instead of throwing.
            val rgb = hex.substring(1).toLongOrNull(16) ?: return null
            // OR-ing in 0xFF000000 forces full opacity, so "#0B1220" becomes 0xFF0B1220; toInt()
            // wraps it into a negative Int, which is the usual ARGB form.
            return (rgb or 0xFF000000L).toInt()
        }

        /**
         * Однострочный текст: пробельные прогоны (в т.ч. переводы строк) → один пробел,
         * края обрезаются; пустой результат → null.
         */
        private fun clean(s: String?): String? =
            s?.replace(Regex("\\s+"), " ")?.trim()?.ifEmpty { null }
    }
}
