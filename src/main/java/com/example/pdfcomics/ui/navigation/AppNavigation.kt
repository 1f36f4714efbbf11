/*
 * Picks the app's top-level screen from two persisted flags read through one shared
 * BookshelfViewModel. It shows a blank background while either flag is still null, then the
 * privacy gate until accepted, then onboarding until completed or reopened, and finally a NavHost
 * with bookshelf and reader routes. A PDF Uri passed in at launch is imported only after privacy
 * is accepted. Reader routes carry an encoded book path, which the reader destination decodes with
 * BookPathEncoder.
 */
package com.example.pdfcomics.ui.navigation

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.pdfcomics.PdfComicsApp
import com.example.pdfcomics.ui.AppViewModelFactory
import com.example.pdfcomics.ui.bookshelf.BookshelfScreen
import com.example.pdfcomics.ui.bookshelf.BookshelfViewModel
import com.example.pdfcomics.ui.onboarding.OnboardingScreen
import com.example.pdfcomics.ui.privacy.PrivacyPolicyGate
import com.example.pdfcomics.ui.reader.ReaderScreen
import com.example.pdfcomics.ui.reader.ReaderViewModel

@Composable
fun AppNavigation(initialPdfUri: Uri? = null) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val appContext = context.applicationContext as PdfComicsApp
    // Remembered so that one factory serves the shell view model and every reader entry across
    // recompositions.
    val viewModelFactory = remember {
        AppViewModelFactory(appContext)
    }
    // Obtained outside the NavHost, so it is not tied to any destination, and the bookshelf screen
    // reuses this same instance.
    val shellViewModel: BookshelfViewModel = viewModel(factory = viewModelFactory)
    val onboardingDone by shellViewModel.onboardingDone.collectAsState()
    val privacyAccepted by shellViewModel.privacyAccepted.collectAsState()
    // Lets the bookshelf reopen onboarding after it has already been completed; onComplete resets
    // it.
    var forceShowOnboarding by remember { mutableStateOf(false) }

    // Keyed on privacyAccepted so that a launch Uri waiting behind the privacy gate is imported
    // once the flag becomes true.
    LaunchedEffect(initialPdfUri, privacyAccepted) {
        if (initialPdfUri == null || privacyAccepted != true) return@LaunchedEffect
        shellViewModel.importFromUri(initialPdfUri)
    }

    when {
        // Settings not loaded yet: show a plain background
        privacyAccepted == null || onboardingDone == null ->
            Box(Modifier.fillMaxSize().background(Color(0xFFF5F0E8)))
        // The !! cannot fail here because the previous branch already handled null.
        !privacyAccepted!! -> PrivacyPolicyGate(onAgree = { shellViewModel.acceptPrivacyPolicy() })
        !onboardingDone!! || forceShowOnboarding -> OnboardingScreen(
            onComplete = {
                shellViewModel.completeOnboarding()
                forceShowOnboarding = false
            }
        )
        else -> NavHost(navController = navController, startDestination = Routes.BOOKSHELF) {
            composable(Routes.BOOKSHELF) {
                BookshelfScreen(
                    viewModel = shellViewModel,
                    onOpenBook = { path -> navController.navigate(Routes.reader(path)) },
                    onShowOnboarding = { forceShowOnboarding = true }
                )
            }

            composable(
                route = Routes.READER,
                arguments = listOf(navArgument("bookPath") { type = NavType.StringType })
            ) { entry ->
                val encodedPath = entry.arguments?.getString("bookPath").orEmpty()
                // A path that fails to decode becomes an empty string rather than throwing, which
                // leads to the error text below.
                val bookPath = runCatching { BookPathEncoder.decode(encodedPath) }.getOrDefault("")
                // Scoped to the back-stack entry, so each opened book gets its own
                // ReaderViewModel, cleared when that entry is popped.
                val viewModel: ReaderViewModel = viewModel(
                    viewModelStoreOwner = entry,
                    factory = viewModelFactory
                )
                // A blank path covers both a missing argument and a decode failure.
                if (bookPath.isNotBlank()) {
                    ReaderScreen(
                        viewModel = viewModel,
                        bookPath = bookPath,
                        onBack = { navController.popBackStack() }
                    )
                } else {
                    Text("无法打开该书籍")
                }
            }
        }
    }
}
