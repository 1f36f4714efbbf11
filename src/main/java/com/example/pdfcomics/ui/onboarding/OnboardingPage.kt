/*
 * Describes one onboarding page as an icon plus string resource IDs for its title and body.
 */
package com.example.pdfcomics.ui.onboarding

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

internal data class OnboardingPage(
    val icon: ImageVector,
    @param:StringRes val titleRes: Int,
    @param:StringRes val bodyRes: Int,
)
