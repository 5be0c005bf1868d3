/*
 * Handles navigation in the popup WebView opened from the main page. Resource requests go through
 * the main client's interception. Each navigation is opened as a PDF, downloaded if it is a blob
 * URL, or passed to the activity's external navigation handling. When a navigation is taken over
 * and the popup has no history of its own, the popup is closed after a post, but only while it is
 * still the activity's active popup.
 */
package com.lorradex.schoolschedule

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class PopupWebViewClient(private val activity: WebViewActivity) : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // Delegating here makes the popup's requests follow the same interception rules as the
        // main page's.
        return activity.mainWebViewClient.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val uri = request?.url
        val blocked = when {
            // Only main-frame PDF navigations open in the PDF viewer. openPdf's boolean result
            // becomes the blocked value.
            request?.isForMainFrame == true && PdfActivity.isPdf(uri) -> activity.openPdf(uri!!)
            // A null uri or scheme compares unequal to "blob", so such navigations fall through to
            // external handling.
            uri?.scheme.equals("blob") && view != null -> {
                // The blob is fetched through the bridge named PopupDownloadBridge.NAME in this
                // view. It is saved under "export_" plus the current millisecond time, as a
                // generic binary type.
                activity.androidApi.downloadBlobUrlIn(
                    view,
                    PopupDownloadBridge.NAME,
                    uri.toString(),
                    "export_${System.currentTimeMillis()}",
                    "application/octet-stream",
                )
                true
            }
            else -> activity.handleExternalNavigation(uri)
        }
        // Blob navigations never trigger the close, because their download was started in this
        // view.
        val skipHistory = uri?.scheme.equals("blob")
        // A popup that navigated away without any history of its own is closed once the navigation is handled.
        if (blocked && !skipHistory && view != null && view.copyBackForwardList().size == 0) {
            // Closing is posted so that it runs after this callback returns. The identity check
            // skips the close if another popup has replaced this one in the meantime.
            view.post {
                if (activity.popupWebView === view) {
                    activity.closePopupWebView()
                }
            }
        }
        // True cancels the popup's own load of the URL.
        return blocked
    }

    companion object {
        /** A popup's window.close(): closes it if it is still the active popup. */
        @JvmStatic
        fun closePopupIfCurrent(activity: WebViewActivity, view: WebView) {
            if (activity.popupWebView === view) {
                activity.closePopupWebView()
            }
        }
    }
}
