/*
 * Opens the navigation drawer, suspending until its open animation completes.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.material3.DrawerState

suspend fun openDrawerAction(drawerState: DrawerState) {
    drawerState.open()
}
