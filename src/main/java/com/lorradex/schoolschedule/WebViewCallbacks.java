/*
 * Routes Android and AndroidX callbacks from the web view screen to static handlers on
 * WebViewActivity, passing the activity first each time. Insets, swipe refresh, child scroll
 * checks and broker permission results each go to one fixed handler. Activity results are
 * dispatched by kind, with the raw result cast to the type that handler expects.
 */
package com.lorradex.schoolschedule;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import android.net.Uri;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Map;

// Shared callback object; kind selects which activity handler a result goes to.
public final class WebViewCallbacks implements PermissionBroker.Callback, ActivityResultCallback, OnApplyWindowInsetsListener, SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback {
    /**
     * Kind matters only in onActivityResult; one instance can still serve insets, refresh, scroll and permission
     * results at once.
     */
    public final int kind;
    public final WebViewActivity activity;

    public WebViewCallbacks(WebViewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * The handler's returned insets become this listener's result.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return WebViewActivity.applyWindowInsets(this.activity, view, insets);
    }

    @Override
    public void onRefresh() {
        WebViewActivity.onSwipeRefresh(this.activity);
    }

    /**
     * The boolean from the activity decides whether the refresh layout treats its child as able to
     * scroll up; true keeps the pull-to-refresh gesture from starting.
     */
    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View view) {
        return WebViewActivity.canWebViewScrollUp(this.activity, swipeRefreshLayout, view);
    }

    /**
     * Every instance sends broker results to the preview permission handler, whatever its kind.
     */
    @Override
    public void onResult(Map map) {
        WebViewActivity.onPreviewPermissionResult(this.activity, map);
    }

    @Override
    public void onActivityResult(Object obj) {
        // The cast depends on kind: Boolean for 1, 4 and 8, Map for 3, 9, 10 and 11, Uri for 5, 6,
        // 7 and 13, List for 14, and ActivityResult for 2, 12 and the default. A mismatched result
        // type throws ClassCastException.
        switch (this.kind) {
            case 1:
                // booleanValue throws NullPointerException if the result is null; the same holds
                // for kinds 4 and 8.
                WebViewActivity.onPermissionLauncherResult(this.activity, ((Boolean) obj).booleanValue());
                return;
            case 2:
                WebViewActivity.onFileChooserResult(this.activity, (ActivityResult) obj);
                return;
            case 3:
                WebViewActivity.onWebPermissionResult(this.activity, (Map) obj);
                return;
            case 4:
                WebViewActivity.onMicPermissionResult(this.activity, ((Boolean) obj).booleanValue());
                return;
            case 5:
                // Uri results are passed as is, so a null Uri reaches the handler.
                WebViewActivity.onGetContentResult(this.activity, (Uri) obj);
                return;
            case 6:
                WebViewActivity.onPickMediaResult(this.activity, (Uri) obj);
                return;
            case 7:
                WebViewActivity.onStrayGetContentResult(this.activity, (Uri) obj);
                return;
            case 8:
                WebViewActivity.onRearCaptureResult(this.activity, ((Boolean) obj).booleanValue());
                return;
            case 9:
                WebViewActivity.onCapturePermissionResult(this.activity, (Map) obj);
                return;
            case 10:
                WebViewActivity.onPermissionsLauncherResult(this.activity, (Map) obj);
                return;
            case 11:
                WebViewActivity.onGeolocationPermissionResult(this.activity, (Map) obj);
                return;
            case 12:
                WebViewActivity.onContactPickerResult(this.activity, (ActivityResult) obj);
                return;
            case 13:
                WebViewActivity.onCreateDocumentResult(this.activity, (Uri) obj);
                return;
            case 14:
                WebViewActivity.onPickMultipleMediaResult(this.activity, (List) obj);
                return;
            // Kind 0, kind 15 and any value outside 1 to 14 all reach onCreatePdfResult.
            default:
                WebViewActivity.onCreatePdfResult(this.activity, (ActivityResult) obj);
                return;
        }
    }
}
