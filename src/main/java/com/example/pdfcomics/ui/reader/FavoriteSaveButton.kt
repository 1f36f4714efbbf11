/*
 * Draws a 48 dp round button: a tap calls onSave and a long press calls onOpenGallery, and both
 * are switched off while isSaving. The centre shows a spinner while saving; otherwise it shows an
 * outlined or a filled heart, chosen by isFavorited. A single Animatable, resting at 1, drives a
 * particle burst. When the effect runs with isFavorited true, the Animatable is snapped to 0 and
 * animated back to 1. Only while its value is below 1 is the Canvas of eight fading particles
 * drawn.
 */
package com.example.pdfcomics.ui.reader

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.pdfcomics.R
import kotlin.math.cos
import kotlin.math.sin

private val FavoritedColor = Color(0xFFFF5252)

/**
 * 收藏按钮：点击保存当前画面，长按打开收藏图库；保存中显示进度，保存后变为实心并爆散一次。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FavoriteSaveButton(
    isFavorited: Boolean,
    isSaving: Boolean,
    onSave: () -> Unit,
    onOpenGallery: () -> Unit,
) {
    val saveLabel = stringResource(R.string.save_page_favorite)
    val galleryLabel = stringResource(R.string.view_favorites)
    // 8 particles evenly spread, alternating long and short flights.
    val particles = remember {
        // Even indices fly 22 dp with 2.5 dp dots and start at once; odd ones fly 16 dp with 2 dp
        // dots and start after 15 % of the animation.
        List(8) { i ->
            BurstParticle(
                angleDeg = i * 45f,
                distance = if (i % 2 == 0) 22f else 16f,
                size = if (i % 2 == 0) 2.5f else 2f,
                delayFraction = if (i % 2 == 0) 0f else 0.15f,
            )
        }
    }
    // Because it starts at 1, no burst is drawn until the effect below sets it to 0.
    val burst = remember { Animatable(1f) }
    // The burst runs only when the page turns saved, not when it is shown saved again.
    LaunchedEffect(isFavorited) {
        if (isFavorited) {
            // Snapping to 0 first restarts the burst from the centre even if an earlier burst was
            // still running; the tween then spends 600 ms returning to 1.
            burst.snapTo(0f)
            burst.animateTo(1f, tween(durationMillis = 600))
        }
    }

    // The click labels and the content description go on this Box, so the inner icon has none of
    // its own. Clipping to a circle before the clickable keeps the touch indication round.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .semantics { contentDescription = saveLabel }
            .combinedClickable(
                enabled = !isSaving,
                role = Role.Button,
                onClickLabel = saveLabel,
                onLongClickLabel = galleryLabel,
                onClick = onSave,
                onLongClick = onOpenGallery,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (isSaving) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = if (isFavorited) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = null,
                tint = if (isFavorited) FavoritedColor else LocalContentColor.current,
            )
        }
        // Reading burst.value here makes the button recompose on every animation frame, which
        // redraws the Canvas with the new progress.
        val progress = burst.value
        if (progress < 1f) {
            Canvas(Modifier.fillMaxSize()) {
                particles.forEach { p ->
                    // Each particle starts after its delay and fades as it flies outwards.
                    val t = ((progress - p.delayFraction) / (1f - p.delayFraction)).coerceIn(0f, 1f)
                    // An odd particle at progress 0.5 gets t = (0.5 − 0.15) / 0.85 ≈ 0.41. At
                    // progress 0.1 its t is clamped to 0 and the particle is skipped.
                    if (t <= 0f) return@forEach
                    val rad = Math.toRadians(p.angleDeg.toDouble())
                    val d = p.distance.dp.toPx() * t
                    // Alpha 1 − t fades each dot as it travels. Screen y points down, so the 90°
                    // particle moves straight down from the centre.
                    drawCircle(
                        color = FavoritedColor.copy(alpha = 1f - t),
                        radius = p.size.dp.toPx(),
                        center = center + Offset((cos(rad) * d).toFloat(), (sin(rad) * d).toFloat()),
                    )
                }
            }
        }
    }
}
