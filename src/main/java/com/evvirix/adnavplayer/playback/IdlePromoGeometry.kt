package com.evvirix.adnavplayer.playback

/**
 * Размещённая геометрия собранной заставки: блоки [logo], [headline], [divider],
 * [phone], [note]; отсутствующие лого и пометка = null.
 */
data class IdlePromoGeometry(
    val logo: PromoBox?, // null, если лого не показывается
    val headline: PromoBlock,
    val divider: PromoBox,
    val phone: PromoBlock,
    val note: PromoBlock?, // null, если пометки нет
    val gapPx: Float,
    val lineHeight: Float,
)
