package com.lorradex.schoolschedule

import android.util.SparseArray
import pdf.viewer.PdfView
import java.io.File

/** Applies a document opened on the worker (PdfViewerRunnable case 8) to its view, on the main thread. */
internal class PdfShowDocumentRunnable(
    val view: PdfView,
    val file: File,
    val total: Int,
    val ratios: SparseArray<Double>,
) : Runnable {
    override fun run() = view.showDocument(file, total, ratios)
}
