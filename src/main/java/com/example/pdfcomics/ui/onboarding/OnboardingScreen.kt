/*
 * Walks a first-time user through four guide pages, one at a time, over a full-screen background.
 * The only state is pageIndex. The current page and isLast are derived from it on every
 * recomposition, and they pick the icon, the texts, the highlighted dot and the main button's
 * label and action. The skip button at the top end and the main button on the last page both call
 * onComplete. The screen itself neither leaves nor stores anything, so what happens after
 * completion is up to the caller.
 */
package com.example.pdfcomics.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.pdfcomics.R

/**
 * Shared palette: PageBg fills the screen; Accent tints the icon, the current dot and the main
 * button; BodyText colours the title; Muted colours the body text and, at 30 % alpha, the other
 * dots.
 */
private val PageBg = Color(0xFFF5F0E8)
private val Accent = Color(0xFF8B5A2B)
private val BodyText = Color(0xFF3D2914)
private val Muted = Color(0xFF6B5A48)

/**
 * Shown in this order: welcome, import, folders, reader.
 */
private val pages = listOf(
    OnboardingPage(Icons.Default.AutoStories, R.string.onboarding_welcome_title, R.string.onboarding_welcome_body),
    OnboardingPage(Icons.Default.PictureAsPdf, R.string.onboarding_import_title, R.string.onboarding_import_body),
    OnboardingPage(Icons.Default.FolderOpen, R.string.onboarding_folder_title, R.string.onboarding_folder_body),
    OnboardingPage(Icons.AutoMirrored.Filled.MenuBook, R.string.onboarding_reader_title, R.string.onboarding_reader_body),
)

/**
 * Guide pages. Next moves one page on; skip and, on the last page, start call onComplete, which
 * the caller uses to store completion.
 */
@Composable
fun OnboardingScreen(onComplete: () -> Unit) {
    // rememberSaveable keeps the index across configuration changes and saved-state restore, so a
    // rotation does not send the user back to page 0. The index only grows by one, and only while
    // it is not on the last page, so it stays within 0..pages.lastIndex and pages[pageIndex] stays
    // in bounds.
    var pageIndex by rememberSaveable { mutableIntStateOf(0) }
    val page = pages[pageIndex]
    // With four pages this is true at index 3; it switches both the button label and what a tap on
    // the button does.
    val isLast = pageIndex == pages.lastIndex

    // A Box lets the skip button sit in the top-end corner while the column is centred on its own.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg),
    ) {
        // The label is the compiler-style singleton lambda, so this file must not add another
        // lambda that captures nothing.
        TextButton(
            onClick = onComplete,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp),
            content = OnboardingScreenContent.skipLabel,
        )
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative because the title below carries the meaning, so it gets no
            // content description.
            Icon(
                imageVector = page.icon,
                contentDescription = null,
                modifier = Modifier.size(96.dp),
                tint = Accent,
            )
            Text(
                text = stringResource(page.titleRes),
                modifier = Modifier.padding(top = 24.dp),
                color = BodyText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(page.bodyRes),
                modifier = Modifier.padding(top = 12.dp),
                color = Muted,
                fontSize = 15.sp,
                lineHeight = 23.sp,
                textAlign = TextAlign.Center,
            )
            // Page dots: the current page is drawn in the accent colour.
            Row(
                modifier = Modifier.padding(top = 28.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One dot per page. On the second page (index 1), the second dot is
                // accent-coloured and the other three are muted.
                repeat(pages.size) { index ->
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(if (index == pageIndex) Accent else Muted.copy(alpha = 0.3f), CircleShape),
                    )
                }
            }
            // On the last page a tap finishes the guide. On any other page it advances exactly one
            // page, which recomposes everything here with the next entry of pages.
            Button(
                onClick = { if (isLast) onComplete() else pageIndex++ },
                modifier = Modifier.padding(top = 28.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Accent,
                    contentColor = Color.White,
                ),
            ) {
                Text(stringResource(if (isLast) R.string.onboarding_start else R.string.onboarding_next))
            }
        }
    }
}
