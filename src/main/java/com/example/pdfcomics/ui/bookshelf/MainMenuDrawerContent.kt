/*
 * Builds the scrolling content of the main navigation drawer: a coloured header with the menu
 * title, then navigation entries, two toggle rows, two folder rows and help, about and close
 * entries, with dividers between the groups. It holds no state of its own. Every value it shows
 * arrives as a parameter and every tap goes to the matching callback. So the caller owns the
 * toggle and folder settings and must recompose with new values before a change shows up here.
 */
package com.example.pdfcomics.ui.bookshelf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderSpecial
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.pdfcomics.R

/**
 * activeColor goes only to the DrawerMenuItem rows, while the switch and folder rows receive
 * idleColor alone. The two folder label parameters are nullable, and null means no custom folder
 * label is available.
 */
@Composable
internal fun MainMenuDrawerContent(
    activeColor: Color,
    idleColor: Color,
    onBookshelf: () -> Unit,
    onImport: () -> Unit,
    onScan: () -> Unit,
    onFavorites: () -> Unit,
    trimWhiteBorder: Boolean,
    onTrimWhiteBorderChange: (Boolean) -> Unit,
    enhanceManga: Boolean,
    onEnhanceMangaChange: (Boolean) -> Unit,
    bookshelfFolderLabel: String?,
    onPickBookshelfFolder: () -> Unit,
    onResetBookshelfFolder: () -> Unit,
    imageFolderLabel: String?,
    onPickImageFolder: () -> Unit,
    onResetImageFolder: () -> Unit,
    onGuide: () -> Unit,
    onAbout: () -> Unit,
    onClose: () -> Unit
) {
    // The column fills the drawer and scrolls vertically, so the lower groups stay reachable on
    // short screens. The scroll position is remembered across recompositions.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // statusBarsPadding comes after the background modifier. So the top bar colour extends
        // under the status bar, while the title text is pushed below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(ShelfPalette.topBar)
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 28.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                stringResource(R.string.menu_main),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(Modifier.height(8.dp))

        // The third argument is true only here. Every other DrawerMenuItem call in this drawer
        // passes false.
        DrawerMenuItem(Icons.Default.AutoStories, stringResource(R.string.menu_bookshelf), true, activeColor, idleColor, onBookshelf)
        DrawerMenuItem(Icons.Default.Add, stringResource(R.string.menu_import), false, activeColor, idleColor, onImport)
        DrawerMenuItem(Icons.Default.DocumentScanner, stringResource(R.string.menu_scan), false, activeColor, idleColor, onScan)
        DrawerMenuItem(Icons.Default.Image, stringResource(R.string.menu_favorites), false, activeColor, idleColor, onFavorites)

        // The four dividers share identical padding and colour. They split the rows into
        // navigation, toggles, folders, help and info, and close.
        HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color(0xFFE0E0E0))

        // The checked state is read straight from trimWhiteBorder. If the caller ignores
        // onTrimWhiteBorderChange, the value it passes does not change.
        DrawerSwitchItem(
            Icons.Default.Crop,
            stringResource(R.string.trim_white_border),
            trimWhiteBorder,
            idleColor,
            onTrimWhiteBorderChange
        )
        DrawerSwitchItem(
            Icons.Default.AutoFixHigh,
            stringResource(R.string.enhance_manga),
            enhanceManga,
            idleColor,
            onEnhanceMangaChange
        )

        HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color(0xFFE0E0E0))

        // A null bookshelfFolderLabel falls back to the folder_bookshelf_default string. For
        // example, before any folder is picked the row shows that default text, not an empty
        // value. Picking and resetting are separate callbacks.
        DrawerFolderItem(
            icon = Icons.Default.Folder,
            title = stringResource(R.string.folder_bookshelf),
            value = bookshelfFolderLabel ?: stringResource(R.string.folder_bookshelf_default),
            pickHint = stringResource(R.string.folder_pick_hint),
            idleColor = idleColor,
            onPick = onPickBookshelfFolder,
            onReset = onResetBookshelfFolder
        )
        // This row follows the same null fallback, using folder_image_save_default. It also uses
        // the same folder_pick_hint string as the bookshelf folder row.
        DrawerFolderItem(
            icon = Icons.Default.FolderSpecial,
            title = stringResource(R.string.folder_image_save),
            value = imageFolderLabel ?: stringResource(R.string.folder_image_save_default),
            pickHint = stringResource(R.string.folder_pick_hint),
            idleColor = idleColor,
            onPick = onPickImageFolder,
            onReset = onResetImageFolder
        )

        HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color(0xFFE0E0E0))

        DrawerMenuItem(Icons.AutoMirrored.Filled.HelpOutline, stringResource(R.string.menu_guide), false, activeColor, idleColor, onGuide)
        DrawerMenuItem(Icons.Default.Info, stringResource(R.string.menu_about), false, activeColor, idleColor, onAbout)

        HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color(0xFFE0E0E0))

        // Close is the last interactive row. Like the other entries, it only calls its callback,
        // and the caller decides what happens.
        DrawerMenuItem(Icons.AutoMirrored.Filled.ExitToApp, stringResource(R.string.menu_close), false, activeColor, idleColor, onClose)

        // The trailing spacer leaves room under the close entry once the column is scrolled to its
        // end.
        Spacer(Modifier.height(16.dp))
    }
}
