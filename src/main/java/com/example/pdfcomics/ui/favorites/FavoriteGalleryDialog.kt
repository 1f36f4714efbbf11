/*
 * Shows a dialog gallery of saved favorite images, taken from either the default location or the
 * folder given by customFolderUri. FavoriteImageSaver does the real work: it lists the files,
 * opens the folder and opens single images. The dialog keeps three pieces of Compose state. The
 * list loads in the background while a spinner shows, and then appears as a grid of thumbnails or
 * as an empty note. The folder button and each thumbnail report any fallback or failure through
 * one shared message line under the content.
 */
package com.example.pdfcomics.ui.favorites

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.pdfcomics.R
import com.example.pdfcomics.core.export.FavoriteImageSaver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The dialog closes only through onDismiss, from an outside tap, back press or the close button,
 * so the caller must stop showing it there.
 */
@Composable
fun FavoriteGalleryDialog(
    customFolderUri: String?,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Starts as true so the spinner shows until the first list arrives, rather than the
    // empty-state text flashing briefly.
    var loading by remember { mutableStateOf(true) }
    var items by remember { mutableStateOf<List<FavoriteImageSaver.FavoriteItem>>(emptyList()) }
    // A null value hides the message line, and each folder or thumbnail click overwrites the
    // previous value.
    var openMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on customFolderUri, so a new folder cancels any running load and starts a fresh one.
    // Until the new result arrives, the old items stay in state behind the spinner.
    LaunchedEffect(customFolderUri) {
        loading = true
        // The listing runs on the IO dispatcher because it reads storage, and the result is then
        // assigned back in the effect's own context.
        items = withContext(Dispatchers.IO) {
            FavoriteImageSaver.listFavorites(context, customFolderUri)
        }
        loading = false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    when (FavoriteImageSaver.openFavoritesFolder(context, customFolderUri)) {
                        // A successful open clears any earlier fallback or error text.
                        FavoriteImageSaver.OpenFolderOutcome.OpenedFolder -> openMessage = null
                        FavoriteImageSaver.OpenFolderOutcome.OpenedLatestImage ->
                            openMessage = context.getString(R.string.favorite_open_latest_fallback)
                        // CopiedPath and Failed both fill the directory hint into their string as
                        // a format argument, so the user still learns where the files are.
                        FavoriteImageSaver.OpenFolderOutcome.CopiedPath ->
                            openMessage = context.getString(
                                R.string.favorite_open_folder_copied,
                                FavoriteImageSaver.favoriteDirectoryHint()
                            )
                        FavoriteImageSaver.OpenFolderOutcome.Failed ->
                            openMessage = context.getString(
                                R.string.favorite_open_folder_failed,
                                FavoriteImageSaver.favoriteDirectoryHint()
                            )
                    }
                }
            ) {
                Text(stringResource(R.string.favorite_open_folder))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.menu_close))
            }
        },
        title = {
            Text(stringResource(R.string.favorite_gallery_title))
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = stringResource(R.string.favorite_gallery_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF888888),
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                // Exactly one of three states shows: loading, an empty list, or the grid.
                if (loading) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else if (items.isEmpty()) {
                    Text(
                        text = stringResource(R.string.favorite_gallery_empty),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFF666666)
                    )
                } else {
                    // The max height gives the lazy grid a bounded height inside the dialog's
                    // Column, so it scrolls internally instead of growing without limit.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 400.dp),
                        contentPadding = PaddingValues(2.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Keys give each cell a stable identity across reloads. Lazy grids require
                        // unique keys, so two entries with the same uri would not be accepted.
                        items(
                            items,
                            key = { it.uri.toString() }
                        ) { entry ->
                            FavoriteThumb(
                                uri = entry.uri,
                                name = entry.name,
                                onClick = {
                                    val ok = FavoriteImageSaver.openFavoriteImage(context, entry.uri, entry.name)
                                    openMessage = if (ok) null else context.getString(R.string.favorite_open_image_failed)
                                }
                            )
                        }
                    }
                }
                // Shown below whichever state is active, so a failed open stays visible even while
                // the grid is on screen.
                openMessage?.let { message ->
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF5D4037),
                        modifier = Modifier.padding(top = 10.dp)
                    )
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth(0.94f)
            .heightIn(max = 560.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )
}

/**
 * Draws one clickable grid cell, made of a cropped image preview over a one-line file name.
 */
@Composable
private fun FavoriteThumb(
    uri: Uri,
    name: String,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
    ) {
        // An aspect ratio of 0.72 is width over height, so a 100dp-wide cell gets an image of
        // about 139dp tall. Crop fills that box, and the gray background shows until Coil finishes
        // loading.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(uri)
                .crossfade(true)
                .build(),
            contentDescription = name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.72f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFE0E0E0)),
            contentScale = ContentScale.Crop
        )
        // Long names are cut to a single line with an ellipsis so every cell keeps the same
        // height.
        Text(
            text = name,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 3.dp, start = 2.dp, end = 2.dp)
        )
    }
}
