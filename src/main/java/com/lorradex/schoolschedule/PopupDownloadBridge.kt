/*
 * Exposes download calls to JavaScript in a popup WebView. Data URIs go straight to the activity's
 * downloadDataUri. Blob URLs go to the API together with the popup WebView and this bridge's name.
 * Blob failures are forwarded to the API's error handler.
 */
package com.lorradex.schoolschedule

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONException

/** JS download bridge for popup WebViews. */
internal class PopupDownloadBridge(
  private val activity: WebViewActivity,
  private val api: AndroidAPI,
  private val target: WebView
) {
  /**
   * This and downloadDataUri forward their arguments unchanged to the same activity method.
   */
  @JavascriptInterface
  fun onBlobDownloaded(dataUrl: String, fileName: String, mimeType: String) {
    activity.downloadDataUri(dataUrl, fileName, mimeType)
  }

  @JavascriptInterface
  fun downloadDataUri(dataUri: String, fileName: String, mimeType: String) {
    activity.downloadDataUri(dataUri, fileName, mimeType)
  }

  @JavascriptInterface
  fun downloadBlobUrl(blobUrl: String, fileName: String, mimeType: String) {
    api.downloadBlobUrlIn(target, NAME, blobUrl, fileName, mimeType)
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun onBlobDownloadError(message: String) {
    api.onBlobDownloadError(message)
  }

  companion object {
    const val NAME = "LorraDexDownloads"
  }
}
