/*
 * Shows a blocking consent dialog over a full-screen scrim, which the user must either accept or
 * leave the app from. PrivacyPolicyGate lays out a title, a body, a link line and two buttons.
 * Accepting calls the caller's onAgree, while declining or pressing back finishes the hosting
 * Activity. PrivacyPolicyLinkText builds the link line and marks only the link words with a string
 * annotation, so taps elsewhere in the sentence are ignored. A tap on the link makes the gate open
 * the policy address in an external viewer.
 */
package com.example.pdfcomics.ui.privacy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.pdfcomics.R

/**
 * The click handler in the gate opens this address, and it is also stored as the value of the link
 * annotation; the tap handler only checks that the annotation exists and never reads this value.
 */
private const val PRIVACY_POLICY_URL = "https://www.policy-host.example/privacy/pdfcomics/policy.html"

/**
 * These colours are shared by the gate and its link text, so the link's accent matches the agree
 * button.
 */
private val Scrim = Color(0xCC2A1F14)
private val DialogBg = Color(0xFFF5F0E8)
private val Accent = Color(0xFF8B5A2B)
private val BodyText = Color(0xFF3D2914)
private val Muted = Color(0xFF6B5A48)

@Composable
fun PrivacyPolicyGate(onAgree: () -> Unit) {
    val context = LocalContext.current
    // The safe cast gives null when the composition's context is not an Activity, and then back
    // and disagree do nothing instead of throwing.
    val activity = context as? Activity

    // While the gate is composed, the back press is taken here, so it cannot be dismissed without
    // a choice; back closes the Activity just as disagree does.
    BackHandler { activity?.finish() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Scrim),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(horizontal = 8.dp),
            shape = RoundedCornerShape(16.dp),
            color = DialogBg,
            tonalElevation = 6.dp,
            shadowElevation = 8.dp,
        ) {
            // Scrolling sits inside the padding, so on small screens or at large font scales a
            // long body can still be scrolled until the buttons are reached.
            Column(
                modifier = Modifier
                    .padding(horizontal = 22.dp, vertical = 24.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.privacy_dialog_title),
                    color = BodyText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = stringResource(R.string.privacy_dialog_body),
                    modifier = Modifier.padding(top = 14.dp),
                    color = Muted,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )
                PrivacyPolicyLinkText(
                    onClick = {
                        runCatching {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(PRIVACY_POLICY_URL),
                                ),
                            )
                        }
                    },
                    modifier = Modifier.padding(top = 12.dp),
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 22.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = { activity?.finish() }) {
                        Text(stringResource(R.string.privacy_dialog_disagree), color = Muted)
                    }
                    Button(
                        onClick = onAgree,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Accent,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text(stringResource(R.string.privacy_dialog_agree))
                    }
                }
            }
        }
    }
}

@Composable
private fun PrivacyPolicyLinkText(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val prefix = stringResource(R.string.privacy_dialog_link_prefix)
    val linkText = stringResource(R.string.privacy_dialog_link_text)
    val suffix = stringResource(R.string.privacy_dialog_link_suffix)
    // The text reads prefix, then linkText, then suffix; for example, a 4-character prefix and a
    // 6-character linkText put the annotation on offsets 4 to 9.
    val annotated = buildAnnotatedString {
        append(prefix)
        pushStringAnnotation(tag = "privacy", annotation = PRIVACY_POLICY_URL)
        withStyle(
            SpanStyle(
                color = Accent,
                fontWeight = FontWeight.SemiBold,
                textDecoration = TextDecoration.Underline,
            ),
        ) {
            append(linkText)
        }
        // This pop closes the annotation pushed above, and withStyle already ends its own style;
        // without it the annotation would run over the suffix and make it clickable too.
        pop()
        append(suffix)
    }
    ClickableText(
        text = annotated,
        modifier = modifier,
        style = TextStyle(
            color = BodyText,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        ),
        onClick = { offset ->
            // Only taps inside the annotated link range trigger the callback.
            if (annotated.getStringAnnotations("privacy", offset, offset).firstOrNull() != null) {
                // A query with equal start and end returns annotations whose range holds that
                // offset, so in the example above a tap at offset 4 fires and one at offset 10
                // does not.
                onClick()
            }
        },
    )
}
