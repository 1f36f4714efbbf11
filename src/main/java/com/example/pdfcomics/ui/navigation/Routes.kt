/*
 * Route names; reader() puts the Base64url-encoded path into the bookPath slot, which keeps the
 * path's slashes out of the route.
 */
package com.example.pdfcomics.ui.navigation

/**
 * 路由常量
 *
 * "reader/{bookPath}" 占位符里是 Base64url 编码后的路径
 */
object Routes {
    const val BOOKSHELF = "bookshelf"
    const val READER = "reader/{bookPath}"

    fun reader(path: String): String = "reader/${BookPathEncoder.encode(path)}"
}
