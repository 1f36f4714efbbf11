/*
 * Shows one comic page bitmap fitted to the viewport width, drawn over a blurred, dimmed copy of
 * itself on a gray backdrop. If scrolling is allowed and the fitted page is taller than the
 * viewport, the page sits in a vertical scroll container at its full fitted height. Otherwise it
 * is centered. Tap positions are converted into bitmap pixel coordinates before they reach the
 * caller, and long presses are passed on unchanged.
 */
package com.example.pdfcomics.ui.reader

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.example.pdfcomics.core.image.PanelDetector

/**
 * Fills the whole area behind the page and is the only thing shown when the bitmap is recycled.
 */
private val ReaderBackdropGray = Color(0xFF3C3C3C)

@Composable
fun ZoomableComicPage(
    bitmap: Bitmap,
    panels: List<PanelDetector.Panel>,
    guidedView: Boolean,
    currentPanelIndex: Int,
    onTapContent: (x: Int, y: Int) -> Unit,
    onLongPressContent: () -> Unit = {},
    allowVerticalScroll: Boolean,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // A recycled bitmap cannot be drawn, so only the plain backdrop is emitted.
    if (bitmap.isRecycled) {
        Box(modifier.fillMaxSize().background(ReaderBackdropGray))
        return
    }

    // Keyed on the bitmap, so the wrapper and painter are reused across recompositions and rebuilt
    // only when a new bitmap arrives.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
    val painter = remember(imageBitmap) { BitmapPainter(imageBitmap) }
    // Height is raised to at least 1 to avoid dividing by zero; a 1000x1500 bitmap gives about
    // 0.667.
    val bitmapAspect = remember(bitmap) {
        bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1).toFloat()
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        val viewportW = with(density) { maxWidth.toPx() }
        val viewportH = with(density) { maxHeight.toPx() }
        // Height of the page when it is scaled to the viewport width, e.g. 1080 / 0.667 ≈ 1620 px.
        val fitPageHeightPx = viewportW / bitmapAspect
        // Scroll only when the width-fitted page is noticeably taller than the viewport.
        val canVerticalScroll = allowVerticalScroll && fitPageHeightPx > viewportH * 1.01f
        val scrollState = rememberScrollState()

        // Returns to the top whenever the page or the scroll setting changes, so a new page never
        // opens partway down.
        LaunchedEffect(bitmap, allowVerticalScroll) {
            scrollState.scrollTo(0)
        }

        // Offsets are in the image's layout pixels and are scaled by bitmap size over layout size.
        // For example, a tap at x=540 on a 1080 px wide image of a 2000 px wide bitmap reports
        // x=1000.
        val tapMod = Modifier.pointerInput(bitmap) {
            detectTapGestures(
                onTap = { offset ->
                    onTapContent((offset.x * bitmap.width / size.width.coerceAtLeast(1)).toInt(), (offset.y * bitmap.height / size.height.coerceAtLeast(1)).toInt())
                },
                onLongPress = { onLongPressContent() },
            )
        }
        Box(
            Modifier
                .fillMaxSize()
                .clipToBounds()
                .background(ReaderBackdropGray),
        ) {
            // The blurred copy at 55% alpha fills the margins left around the sharp page.
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .blur(40.dp)
                    .graphicsLayer { alpha = 0.55f },
                contentScale = ContentScale.Fit,
            )
            if (canVerticalScroll) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // The explicit height makes the scrolled content exactly as tall as the
                    // width-fitted page.
                    Image(
                        painter = painter,
                        contentDescription = null,
                        modifier = tapMod
                            .fillMaxWidth()
                            .height(with(density) { fitPageHeightPx.toDp() }),
                        contentScale = ContentScale.FillWidth,
                    )
                }
            } else {
                // Without scrolling, the page is centered vertically, and the outer clip keeps any
                // overflow inside the viewport.
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painter,
                        contentDescription = null,
                        modifier = tapMod.fillMaxWidth(),
                        contentScale = ContentScale.FillWidth,
                    )
                }
            }
        }
    }
}
