/*
 * Maps swipe distances and tap positions to a page direction, or to null when the gesture should
 * not turn a page, and swaps the directions for right-to-left reading.
 */
package com.example.pdfcomics.ui.reader

import kotlin.math.abs

internal object ReaderNavigation {
  private const val SWIPE_THRESHOLD: Float = 80.0f

  // 正向滑动在 LTR 时是下一页, RTL 时反过来
  fun fromSwipe(swipeDelta: Float, rtlReading: Boolean): PageNavDirection? {
    // Deltas below 80 in either direction, such as 50 or -79, are ignored.
    if (abs(swipeDelta) < SWIPE_THRESHOLD) return null
    val swipeLeftToRight: Boolean = swipeDelta > 0
    // A positive delta gives Previous when reading left to right and Next when reading right to
    // left.
    return (if (rtlReading != swipeLeftToRight) PageNavDirection.Next else PageNavDirection.Previous)
  }

  // 左 1/3 / 右 1/3 触发翻页, 中间区 不响应; RTL 时左右反转
  fun fromTap(
    x: Int,
    width: Int,
    rtlReading: Boolean,
  ): PageNavDirection? {
    if (width <= 0) return null
    val leftZone: Int = width / 3
    // With a width of 900, taps below 300 or above 600 turn pages, while taps from 300 to 600
    // inclusive do nothing.
    val rightZone: Int = width * 2 / 3
    return when {
      x < leftZone -> (if (rtlReading) PageNavDirection.Next else PageNavDirection.Previous)
      x > rightZone -> (if (rtlReading) PageNavDirection.Previous else PageNavDirection.Next)
      else -> null
    }
  }
}
