package com.example.pdfcomics

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.example.pdfcomics.ui.navigation.AppNavigation

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A PDF handed over by another app arrives as the data Uri of a VIEW intent.
        val initialPdfUri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data
        setContent {
            MaterialTheme {
                AppNavigation(initialPdfUri)
            }
        }
    }
}
