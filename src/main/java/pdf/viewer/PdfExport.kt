package pdf.viewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import com.lorradex.schoolschedule.R
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

/**
 * Copies of the open document: saved to a picked place, shared, or printed. The copying runs off
 * the main thread; a failure is told on it (PdfViewerRunnable case 10).
 */
object PdfExport {
    /** The name with ".pdf" once: "notes" and "notes.pdf" both give "notes.pdf". */
    fun suggestedName(name: String): String = if (name.endsWith(".pdf", ignoreCase = true)) name else "$name.pdf"

    fun writeTo(activity: ComponentActivity, source: File, target: Uri) {
        thread(name = "PdfExport") {
            try {
                val output = activity.contentResolver.openOutputStream(target) ?: error("Cannot open $target")
                output.use { out -> source.inputStream().use { it.copyTo(out) } }
            } catch (e: Exception) {
                activity.runOnUiThread(PdfViewerRunnable(activity, e, 10))
            }
        }
    }

    /** Shares a copy named after [baseName] through the app's FileProvider. */
    fun share(activity: ComponentActivity, baseName: String, file: File?) {
        if (file == null) return
        thread(name = "PdfExport") {
            try {
                val copy = File(File(activity.cacheDir, "pdf_share").apply { mkdirs() }, suggestedName(baseName))
                file.copyTo(copy, overwrite = true)
                val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", copy)
                activity.runOnUiThread {
                    val intent = Intent(Intent.ACTION_SEND)
                        .setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    activity.startActivity(Intent.createChooser(intent, null))
                }
            } catch (e: Exception) {
                activity.runOnUiThread(PdfViewerRunnable(activity, e, 10))
            }
        }
    }

    /** Hands the document to the system's print dialog as a print job named [baseName]. */
    fun print(activity: ComponentActivity, baseName: String, file: File?) {
        if (file == null) return
        try {
            val manager = activity.getSystemService(PrintManager::class.java)
            manager.print(baseName, DocumentAdapter(activity, suggestedName(baseName), file), null)
        } catch (e: Exception) {
            Toast.makeText(activity, ShellTextStore.text(activity, R.string.print_launch_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /** Gives the print system the file's bytes as they are: a document of unknown page count. */
    private class DocumentAdapter(val activity: ComponentActivity, val name: String, val file: File) : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal,
            callback: LayoutResultCallback,
            extras: Bundle?,
        ) {
            if (cancellationSignal.isCanceled) {
                callback.onLayoutCancelled()
                return
            }
            callback.onLayoutFinished(
                PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(),
                true,
            )
        }

        override fun onWrite(
            pages: Array<out PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal,
            callback: WriteResultCallback,
        ) {
            thread(name = "PdfExport") {
                try {
                    // The print system owns and closes the destination.
                    val out = FileOutputStream(destination.fileDescriptor)
                    file.inputStream().use { it.copyTo(out) }
                    out.flush()
                    activity.runOnUiThread { callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES)) }
                } catch (e: Exception) {
                    activity.runOnUiThread(PdfViewerRunnable(callback, e, 11))
                }
            }
        }
    }
}
