/*
 * Drives an activity-hosted WebView through its page lifecycle, forwarding each callback to state
 * and helpers on WebViewActivity. onPageStarted resets the load flags, injects interceptors and
 * arms a 20-second timeout on pageLoadHandler. onPageFinished cancels that timeout, schedules
 * splash dismissal and injects JavaScript. A main-frame error marks the load as failed, which
 * keeps onPageFinished from closing the no-internet dialog. shouldInterceptRequest first serves
 * local content through range responses, the asset loader and a retry, adding scripts to HTML. It
 * then tries the CDN cache and a native proxy for cleartext requests, and otherwise falls back to
 * default WebView loading.
 */
package com.lorradex.schoolschedule

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * isUrlMode gates the progress bar, the no-internet dialog, the pull-refresh guard and HTTP error
 * handling, while isLocalMode turns on local asset serving in shouldInterceptRequest.
 */
class AppWebViewClient(
    private val activity: WebViewActivity,
    private val isUrlMode: Boolean,
    private val isLocalMode: Boolean
) : WebViewClient() {

    companion object {
        @JvmStatic
        fun hideSplashOnFinish(activity: WebViewActivity) {
            activity.hideSplash()
        }
    }

    /**
     * Every URL the WebView records in history, reloads included, reaches the bridge gate here, in
     * addition to the updates from onPageStarted and shouldOverrideUrlLoading.
     */
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        activity.bridgeGate.onMainFrameUrl(url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Track the main frame URL for the bridge gate.
        activity.bridgeGate.onMainFrameUrl(url)
        // Apply the page background color immediately
        view?.setBackgroundColor(activity.currentWebBgColor)

        // Both flags are reset on each load so that a failure on an earlier page cannot block
        // dismissing the no-internet dialog in onPageFinished; onReceivedError sets
        // lastPageLoadFailed back to true.
        activity.pageLoadFinished = false
        activity.lastPageLoadFailed = false

        // Inject the interceptors early in the page load
        activity.injectCleartextInterceptor()
        activity.injectBlobDownloadInterceptor()

        // A progress value of 10 shows the bar partly filled as soon as the load begins.
        if (isUrlMode && activity.displayConfig.loadingIndicator) {
            activity.progressBar.visibility = View.VISIBLE
            activity.progressBar.progress = 10
        } else {
            activity.progressBar.visibility = View.GONE
        }

        // Removing the callback before posting keeps only one pending timeout, so quick successive
        // navigations restart the 20000 ms window instead of stacking timers.
        activity.pageLoadHandler.removeCallbacks(activity.pageLoadTimeoutRunnable)
        activity.pageLoadHandler.postDelayed(activity.pageLoadTimeoutRunnable, 20000L)
        Log.d("WebViewActivity", "WebView page started: $url")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        activity.pageLoadFinished = true
        // Cancel timeout timer since page has loaded
        activity.pageLoadHandler.removeCallbacks(activity.pageLoadTimeoutRunnable)
        activity.progressBar.visibility = View.GONE

        val dc = activity.displayConfig
        // Delay splash hide until the configured duration has elapsed
        if (dc.hasSplash) {
            // splashDuration is in seconds, clamped to 1..15. For example, 3 with 1200 ms elapsed
            // since splashStartTime leaves 1800 ms, and 40 is cut to 15000 ms. If the elapsed time
            // already exceeds the delay, remaining is 0 and the hide runs on the next handler
            // turn.
            val configDelay = dc.splashDuration.coerceIn(1, 15) * 1000L
            val elapsed = System.currentTimeMillis() - activity.splashStartTime
            val remaining = (configDelay - elapsed).coerceAtLeast(0L)
            // Any previously posted dismissal is cancelled, so a page that finishes several times
            // leaves only one pending hide.
            activity.splashDismissRunnable?.let { activity.splashHandler.removeCallbacks(it) }
            activity.splashDismissRunnable = Runnable { activity.hideSplash() }
            activity.splashHandler.postDelayed(activity.splashDismissRunnable!!, remaining)
        } else {
            activity.hideSplash()
        }

        activity.swipeRefreshLayout.isRefreshing = false

        // Dismiss the no-internet dialog after a successful page load
        if (!activity.lastPageLoadFailed && activity.isNetworkConnected()) {
            if (activity.noInternetDialog?.isShowing == true) {
                activity.noInternetDialog?.dismiss()
                activity.noInternetDialog = null
            }
        }

        // Deep link: emit after page load
        activity.emitDeepLink()

        // Re-inject the interceptors
        activity.injectCleartextInterceptor()
        activity.injectBlobDownloadInterceptor()

        // Inject native print hook overriding window.print()
        view?.evaluateJavascript(
            "window.print = function() { AndroidAPI.printPage(); };",
            null
        )

        // Inject the web API shim
        view?.evaluateJavascript(WEB_API_SHIM_SCRIPT, null)

        if (isUrlMode) {
            // Inject pull-to-refresh protection
            if (dc.pullToRefresh) {
                view?.evaluateJavascript(PULL_REFRESH_GUARD_SCRIPT, null)
            }
        }

        // Inject the background audio script if pausing audio in background is enabled
        if (dc.pauseAudioInBackground) {
            view?.evaluateJavascript(BACKGROUND_AUDIO_SCRIPT, null)
            // Pause immediately if the app is already in the background
            if (activity.inBackground) {
                // A page that finishes while the app is already inBackground gets the pause call
                // directly, rather than waiting for a later state change.
                view?.evaluateJavascript(activity.backgroundAudioCall(true), null)
            }
        }

        // Notify the AdMob bridge that the page has finished loading
        activity.adMobBridge?.let { bridge ->
            bridge.onPageLoaded()
        }

        Log.d("WebViewActivity", "WebView page finished: $url")
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        Log.d("WebViewActivity", "WebView error on ${request?.url}: ${error?.description} (${error?.errorCode})")
        // Subresource failures are only logged; only the main document changes the UI state.
        if (request?.isForMainFrame == true) {
            activity.swipeRefreshLayout.isRefreshing = false
            activity.lastPageLoadFailed = true
            if (isUrlMode && activity.displayConfig.noInternetDialog) {
                activity.showNoInternetDialog()
            } else {
                activity.onPageLoadFailed(ShellTexts.text(activity, R.string.error_page_load, error?.description ?: ""))
            }
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        Log.d("WebViewActivity", "WebView HTTP error on ${request?.url}: ${errorResponse?.statusCode}")
        // In URL mode, HTTP status errors on the main frame are left for the page itself to show;
        // only the other modes switch to the failure message.
        if (request?.isForMainFrame == true && !isUrlMode) {
            activity.onPageLoadFailed(ShellTexts.text(activity, R.string.error_server, errorResponse?.statusCode?.toString() ?: ""))
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url
        // PDF links in the main frame open in a native viewer, and returning true stops the
        // WebView from loading them.
        if (request?.isForMainFrame == true && PdfActivity.isPdf(uri)) {
            activity.openPdf(uri!!)
            return true
        }
        // A true result means the activity took the URL, so the WebView does not navigate.
        val handled = activity.handleExternalNavigation(uri)
        // Update the bridge gate only when the navigation was not handled externally.
        if (!handled && request?.isForMainFrame == true) {
            activity.bridgeGate.onMainFrameUrl(uri?.toString())
        }
        return handled
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val uri = request?.url ?: return super.shouldInterceptRequest(view, request)
        // This is the default WebViewAssetLoader host, and it is also excluded from the cleartext
        // proxy check below.
        val usesCustomDomain = uri.host == "appassets.androidplatform.net"

        // Range request support for local media, checked before consulting the asset loader.
        if (isLocalMode && usesCustomDomain) {
            // The header name is matched case-insensitively, so both "range" and "Range" are
            // found.
            val rangeHeader = request.requestHeaders
                ?.entries
                ?.firstOrNull { it.key.equals("Range", ignoreCase = true) }
                ?.value
            // A non-null range response is returned as is, skipping HTML injection.
            activity.localAssets?.rangeResponse(uri, rangeHeader)?.let { return it }
        }

        // Local mode: resolve through the asset loader with the imported-asset fallback,
        // retrying when no data was found.
        if (isLocalMode) {
            val native = activity.assetLoader?.shouldInterceptRequest(uri)
            var response = activity.importedAssetFallback(uri, native)
            // The retry runs both when there is no response and when its body stream is null.
            if (response?.data == null) {
                val retried = activity.localAssetRetry(uri)
                if (retried != null) {
                    response = retried
                }
            }
            if (response != null) {
                // Inject the interceptor scripts if content is HTML
                val path = uri.path ?: ""
                val mimeType = response.mimeType ?: ""
                // A response counts as HTML by MIME type, a .html path, a trailing slash or the
                // bare /assets/www path; without data there is nothing to rewrite.
                if ((
                        mimeType.contains("html", ignoreCase = true) ||
                        path.endsWith(".html", ignoreCase = true) ||
                        path.endsWith("/") ||
                        path == "/assets/www"
                    ) && response.data != null
                ) {
                    try {
                        val injectionScript = "\n<script>\n" + CLEARTEXT_INTERCEPTOR_SCRIPT + "\n" +
                                DOWNLOAD_INTERCEPTOR_SCRIPT +
                                "\nwindow.print = function() { AndroidAPI.printPage(); };\n" +
                                WEB_API_SHIM_SCRIPT + "\n</script>\n"
                        val injectedStream = HtmlScriptInjector.inject(response.data!!, injectionScript)
                        val headers = response.responseHeaders?.toMutableMap() ?: mutableMapOf()
                        // Forcing revalidation keeps the WebView from reusing an earlier copy that
                        // lacks the injected scripts.
                        headers["Cache-Control"] = "no-cache, no-store, must-revalidate"

                        // WebResourceResponse rejects 3xx and out-of-range status codes and an
                        // empty reason phrase, so a 304, for example, becomes 200, and a missing
                        // phrase becomes "OK".
                        return WebResourceResponse(
                            "text/html",
                            "UTF-8",
                            response.statusCode.takeIf { it in 100..299 || it in 400..599 } ?: 200,
                            response.reasonPhrase ?: "OK",
                            headers,
                            injectedStream
                        )
                    } catch (e: Exception) {
                        Log.e("WebViewActivity", "Failed to inject cleartext script into HTML: ${e.message}", e)
                        // Fallback: serve the raw asset from AssetManager
                        try {
                            // Example: /assets/www/ leaves a blank remainder and maps to
                            // www/index.html, while /assets/www/page.html maps to www/page.html. A
                            // path without /assets/ is used whole.
                            val relative = path.substringAfter("/assets/", path).let { p ->
                                val stripped = p.removePrefix("www/").removePrefix("/")
                                "www/${if (stripped.isBlank()) "index.html" else stripped}"
                            }
                            val fallbackStream = activity.assets.open(relative)
                            return WebResourceResponse("text/html", "UTF-8", 200, "OK", null, fallbackStream)
                        } catch (e2: Exception) {
                            // If the raw asset cannot be opened either, the un-injected response
                            // is served instead.
                            return response
                        }
                    }
                }
                return response
            }
        }

        // CDN offline cache
        activity.cdnCache?.intercept(request)?.let { return it }

        // Proxy: intercept /__cleartext_proxy__ path requests
        // or plain http:// requests and fetch them natively
        val path = uri.path ?: ""
        val host = uri.host?.lowercase()
        val isProxyPath = host == "appassets.androidplatform.net" &&
                path.startsWith("/__cleartext_proxy__")
        // Any http request not aimed at the local asset host counts, so cleartext resources are
        // fetched natively rather than by the WebView.
        val isFullHttpUrl = uri.scheme?.equals("http", ignoreCase = true) == true &&
                host != "appassets.androidplatform.net"

        if (isProxyPath || isFullHttpUrl) {
            val targetUrl = when {
                // Proxy-path requests carry the real target in the url query parameter; a missing
                // or blank value falls through to default handling, as does a null fetch result.
                isProxyPath -> uri.getQueryParameter("url")
                else -> uri.toString()
            }

            if (!targetUrl.isNullOrBlank()) {
                val response = activity.fetchProxyResource(targetUrl, request)
                if (response != null) {
                    return response
                }
            }
        }

        return super.shouldInterceptRequest(view, request)
    }
}
