/*
 * Holds a reusable composable lambda that draws the onboarding skip label as grey text, for use in
 * a row-scoped slot such as a button's content.
 */
package com.example.pdfcomics.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.pdfcomics.R

internal object OnboardingScreenContent {
  internal val skipLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.onboarding_skip),
            color = Color(0xFF777777),
        )
      }
}
