package com.example.pdfcomics.ui.bookshelf

import com.example.pdfcomics.data.settings.ReaderSettings

import kotlinx.coroutines.flow.FlowCollector

/** [FlowCollector] of [ReaderSettings] that mirrors onboarding and privacy flags into mutable stateflows. */
internal class SettingsCollector(private val viewModel: BookshelfViewModel) : FlowCollector<ReaderSettings> {
    /**
     * Each emission overwrites both flags, one after the other, so collectors may briefly see only
     * the first updated.
     */
    override suspend fun emit(settings: ReaderSettings) {
        viewModel._onboardingDone.value = settings.onboardingCompleted
        viewModel._privacyAccepted.value = settings.privacyAccepted
    }
}
