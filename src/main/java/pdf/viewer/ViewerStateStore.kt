package pdf.viewer

import android.content.Context
import android.content.SharedPreferences

/**
 * What the viewer remembers of one document (night mode, reading position, bookmarks), in a
 * preferences file of its own named after [namespace]; none for a blank namespace.
 */
internal class ViewerStateStore(context: Context, namespace: String) {
    val prefs: SharedPreferences? = namespace.takeIf { it.isNotBlank() }?.let {
        context.getSharedPreferences("pdf_viewer_" + it.replace(Regex("[^A-Za-z0-9._-]"), "_"), Context.MODE_PRIVATE)
    }
}
