package pdf.viewer

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

/** Smooth scroll to a page that ends with the page's start at the start of the list. */
internal class ScrollRequest(context: Context) : LinearSmoothScroller(context) {
    override fun getVerticalSnapPreference(): Int = SNAP_TO_START

    override fun getHorizontalSnapPreference(): Int = SNAP_TO_START
}
