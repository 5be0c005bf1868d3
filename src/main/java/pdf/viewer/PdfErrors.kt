package pdf.viewer

import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.lorradex.schoolschedule.R

object PdfErrors {
    /** A save, share or print copy failed off the main thread; told on it (PdfViewerRunnable case 10). */
    @JvmStatic
    fun showError(activity: ComponentActivity, error: Exception) {
        Log.w("PdfExport", "PDF export failed", error)
        Toast.makeText(activity, ShellTextStore.text(activity, R.string.pdf_export_failed), Toast.LENGTH_SHORT).show()
    }
}
