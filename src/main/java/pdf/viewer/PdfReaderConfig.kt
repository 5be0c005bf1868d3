package pdf.viewer

/**
 * The reader's settings. The activity passes the first thirteen; the viewer reads four of them under
 * its own names (the getters below). The knobs after [fileName] have no setting in the activity and
 * keep every job of the viewer on.
 */
class PdfReaderConfig(
    val mode: String,
    val pageFling: String,
    val colorMode: String,
    val userRotation: Boolean,
    val double: Boolean,
    val pageViewMode: Boolean,
    val pageChangeIndicator: Boolean,
    val pageMarquee: Boolean,
    val velocityFling: Boolean,
    val keepScreenOn: Boolean,
    val colorSchemeIndex: Int,
    val accentColor: Int,
    val fileName: String,
    val nightMode: String = "off",
    val showScrubber: Boolean = true,
    val showToolbar: Boolean = true,
    val zoomEnabled: Boolean = true,
    val bookmarksEnabled: Boolean = true,
    val rememberPosition: Boolean = true,
) {
    /** "horizontal" pages sideways; anything else scrolls vertically. */
    val orientation: String get() = mode
    /** "dark", "light", or anything else to follow the system. */
    val theme: String get() = colorMode
    val documentName: String get() = fileName
    val showPageIndicator: Boolean get() = pageChangeIndicator
}
