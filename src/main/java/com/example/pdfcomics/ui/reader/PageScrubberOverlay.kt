/*
 * Covers the reader with a dimmed layer for choosing a PDF page with a slider, showing a thumbnail
 * frame, a page counter, the slider and a hint. sliderValue is the only local state. Its rounded
 * value, previewPage, drives both the onPreviewPage request and which bitmap is shown, and the
 * caller answers by filling pageThumbnails. Releasing the slider calls onJumpToPage, while the
 * close icon and the system back key call onDismiss. The overlay does not remove itself.
 */
package com.example.pdfcomics.ui.reader

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.pdfcomics.R
import kotlin.math.roundToInt

/**
 * 快速跳页：滑块覆盖全部 PDF 页，拖动时预览滑块所指页的缩略图，松开跳转；关闭按钮或返回键退出。
 */
@Composable
fun PageScrubberOverlay(
    pdfPageCount: Int,
    currentPdfPageIndex: Int,
    pageThumbnails: Map<Int, Bitmap>,
    previewBitmap: Bitmap?,
    onPreviewPage: (Int) -> Unit,
    onJumpToPage: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    BackHandler(onBack = onDismiss)

    // Held at 0 or more so that an empty document still gives a 0f..0f slider range and valid
    // coerceIn bounds; coerceIn throws when its maximum is below its minimum.
    val lastPage = (pdfPageCount - 1).coerceAtLeast(0)
    // Keyed on currentPdfPageIndex, so when the reader's page changes the slider snaps back to
    // that page, dropping any unfinished drag.
    var sliderValue by remember(currentPdfPageIndex) {
        mutableFloatStateOf(currentPdfPageIndex.coerceIn(0, lastPage).toFloat())
    }
    // Rounds the free slider position to a page: 4.4 previews page index 4, and 4.6 previews page
    // index 5.
    val previewPage = sliderValue.roundToInt().coerceIn(0, lastPage)

    // Asks for the thumbnail of the page under the slider each time it moves to another page.
    LaunchedEffect(previewPage) {
        onPreviewPage(previewPage)
    }

    // The page on screen stands in until its thumbnail arrives.
    val shown = (pageThumbnails[previewPage]
        ?: previewBitmap?.takeIf { previewPage == currentPdfPageIndex })
        ?.takeIf { !it.isRecycled }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.82f))
            // Taps on the backdrop stay here and do not reach the page below.
            .pointerInput(onDismiss) { detectTapGestures { } }
    ) {
        IconButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
            content = PageScrubberOverlayContent.closeIcon
        )
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A fixed 168 x 240 dp frame; ContentScale.Fit letterboxes thumbnails of any aspect
            // ratio inside it.
            Box(
                modifier = Modifier
                    .size(width = 168.dp, height = 240.dp)
                    .background(Color(0xFF2A2A2A)),
                contentAlignment = Alignment.Center
            ) {
                if (shown != null) {
                    // Converted once per bitmap rather than on every recomposition while dragging.
                    val image = remember(shown) { shown.asImageBitmap() }
                    Image(
                        bitmap = image,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    CircularProgressIndicator(color = Color.White)
                }
            }
            Spacer(Modifier.height(12.dp))
            // previewPage is zero-based and the counter shows it one-based, so index 0 of 12 pages
            // reads as page 1 of 12.
            Text(
                text = stringResource(R.string.scrubber_page_indicator, previewPage + 1, pdfPageCount),
                color = Color.White,
                fontSize = 16.sp
            )
            // The slider below has pdfPageCount − 2 intermediate steps, which gives one stop per
            // page: 10 pages make a 0..9 range with 8 steps between the ends, 10 stops in all. On
            // release the value is rounded and clamped again before the jump.
            Spacer(Modifier.height(8.dp))
            // One step per page; the jump happens when the slider is released.
            Slider(
                value = sliderValue,
                onValueChange = { sliderValue = it },
                valueRange = 0f..lastPage.toFloat(),
                steps = (pdfPageCount - 2).coerceAtLeast(0),
                onValueChangeFinished = {
                    onJumpToPage(sliderValue.roundToInt().coerceIn(0, lastPage))
                },
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                text = stringResource(R.string.scrubber_slider_hint),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp
            )
        }
    }
}
