package com.example.pdfcomics.ui.reader

/**
 * 爆散粒子参数
 *
 * [angleDeg] 角度(度),[distance] 飞行距离,[size] 尺寸,[delayFraction] 出生延迟比例
 */
internal data class BurstParticle(
    val angleDeg: Float,
    val distance: Float,
    val size: Float,
    val delayFraction: Float,
)
