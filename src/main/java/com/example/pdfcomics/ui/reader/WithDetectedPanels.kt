/*
 * Returns a copy of the rendered page with panels detected from its bitmap.
 */
package com.example.pdfcomics.ui.reader

import com.example.pdfcomics.core.image.PanelDetector
import com.example.pdfcomics.core.reader.RenderedPage

internal fun withDetectedPanels(page: RenderedPage): RenderedPage {
    val panels = PanelDetector.detect(page.bitmap)
    return page.copy(panels = panels)
}
