package com.example.pdfcomics.ui.reader

/**
 * 页面导航方向
 *
 * [Next] 表示"读下一页"
 * [Previous] 表示"读上一页"
 */
enum class PageNavDirection { Next, Previous }
