/*
 * Builds a new popup menu on each click from the view's current state: its bookmarked pages, night
 * flag, document file, and save, share and print callbacks. It then turns the tapped item's id
 * back into an action on the view. Bookmark items carry their page in the id, so one click
 * listener serves every page.
 */
package pdf.viewer

import android.view.View
import android.widget.PopupMenu
import com.lorradex.schoolschedule.R

/**
 * Kind 2, the only one: the toolbar's "more" menu. Go to page, the bookmarked pages, night mode, and
 * save, share and print once the document is open.
 */
internal class MenuButtonListener(val view: PdfView, val anchor: View, val kind: Int) : View.OnClickListener {
    override fun onClick(clicked: View) {
        val context = view.context
        val popup = PopupMenu(context, anchor)
        val menu = popup.menu
        menu.add(0, GO_TO_PAGE, 0, ShellTextStore.text(context, R.string.pdf_page))
        val bookmarks = view.bookmarkedPages
        if (bookmarks.isNotEmpty()) {
            // The submenu's own id 0 matches no constant and is below PAGE_BASE, so tapping it
            // returns false.
            val list = menu.addSubMenu(0, 0, 1, ShellTextStore.text(context, R.string.pdf_bookmarks))
            // Item ids above PAGE_BASE are the pages' indices.
            for (page in bookmarks) {
                list.add(0, PAGE_BASE + page, 0, ShellTextStore.text(context, R.string.pdf_page_description, page + 1, view.pageCount))
            }
        }
        menu.add(0, NIGHT, 2, ShellTextStore.text(context, R.string.pdf_night_mode)).setCheckable(true).isChecked = view.night
        val file = view.documentFile
        if (file != null) {
            view.onSave?.let { menu.add(0, SAVE, 3, ShellTextStore.text(context, R.string.pdf_save)) }
            view.onShare?.let { menu.add(0, SHARE, 4, ShellTextStore.text(context, R.string.pdf_share)) }
            view.onPrint?.let { menu.add(0, PRINT, 5, ShellTextStore.text(context, R.string.pdf_print)) }
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                GO_TO_PAGE -> view.showPageDialog()
                NIGHT -> view.setNight(!view.night)
                // These use the file read when the menu was built, not one read again at the
                // click.
                SAVE -> view.onSave?.invoke(file)
                SHARE -> view.onShare?.invoke(file)
                PRINT -> view.onPrint?.invoke(file)
                else -> if (item.itemId >= PAGE_BASE) view.goToPage(item.itemId - PAGE_BASE) else return@setOnMenuItemClickListener false
            }
            true
        }
        popup.show()
    }

    private companion object {
        const val GO_TO_PAGE = 1
        const val NIGHT = 2
        const val SAVE = 3
        const val SHARE = 4
        const val PRINT = 5
        /**
         * Page index 4, shown as page 5, gets id 104 and goes back to index 4; 100 keeps page ids
         * clear of ids 1 to 5.
         */
        const val PAGE_BASE = 100
    }
}
