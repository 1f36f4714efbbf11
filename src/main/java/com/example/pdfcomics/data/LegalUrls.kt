/*
 * Constants naming the app's privacy policy and privacy rights pages.
 */
package com.example.pdfcomics.data

object LegalUrls {
    const val PRIVACY_POLICY = "https://www.legal-host.example/privacy/pdfcomics/policy.html"
    const val PRIVACY_RIGHTS = "https://www.legal-host.example/privacy/pdfcomics/rights.html"
}
