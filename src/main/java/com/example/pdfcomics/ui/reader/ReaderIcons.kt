/*
 * Builds the reader's split-page icon once, on first access, as a vector image: a white rectangle
 * outline with rounded joins and a dashed vertical line down its middle.
 */
package com.example.pdfcomics.ui.reader

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * 阅读器 图标 自己 路径定义
 */
internal object ReaderIcons {
    /** 分页图标, 24x24 viewport */
    val PageSplit: ImageVector by lazy {
        // The 24-unit viewport matches the 24dp default size, so one path unit equals one dp.
        ImageVector.Builder(
            name = "PageSplit",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // 外框, 只描边 无 填充
            path(
                stroke = SolidColor(Color.White),
                strokeLineWidth = 1.6f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            ) {
                // The frame spans x from 4 to 20 and y from 4.5 to 19.5, and close() draws the
                // last side back to the start.
                moveTo(4f, 4.5f)
                lineTo(20f, 4.5f)
                lineTo(20f, 19.5f)
                lineTo(4f, 19.5f)
                close()
            }
            // 中缝, 竖直 虚线
            path(
                stroke = SolidColor(Color.White),
                strokeLineWidth = 1.4f,
                strokeLineCap = StrokeCap.Round,
            ) {
                // Five dashes, each 1.4 long with 1.4 gaps, run from y 5.6 to 18.2 and stay inside
                // the frame's edges at 4.5 and 19.5.
                moveTo(12f, 5.6f); lineTo(12f, 7.0f)
                moveTo(12f, 8.4f); lineTo(12f, 9.8f)
                moveTo(12f, 11.2f); lineTo(12f, 12.6f)
                moveTo(12f, 14.0f); lineTo(12f, 15.4f)
                moveTo(12f, 16.8f); lineTo(12f, 18.2f)
            }
        }.build()
    }
}
