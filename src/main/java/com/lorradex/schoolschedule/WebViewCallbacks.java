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
     * Kind matters only in a; one instance can still serve insets, refresh, scroll and permission
     * results at once.
     */
    public final int kind;
    public final WebViewActivity activity;

    public WebViewCallbacks(WebViewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * This and the next three overrides ignore kind, so every instance routes them to the same
     * handler.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return WebViewActivity.onCreateLambda9(this.activity, view, insets);
    }

    @Override
    public void onRefresh() {
        WebViewActivity.onCreateLambda26(this.activity);
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View view) {
        return WebViewActivity.onCreateLambda27(this.activity, swipeRefreshLayout, view);
    }

    @Override
    public void onResult(Map map) {
        WebViewActivity.permissionCameraLauncherLambda2(this.activity, map);
    }

    /**
     * Kind decides how obj is cast: kinds 1, 4 and 8 unbox a Boolean and throw
     * NullPointerException on null; a wrong type throws ClassCastException.
     */
    @Override
    public void onActivityResult(Object obj) {
        switch (this.kind) {
            case 1:
                WebViewActivity.requestPostNotificationsLauncherLambda7(this.activity, ((Boolean) obj).booleanValue());
                return;
            case 2:
                WebViewActivity.activityResultLauncherLambda10(this.activity, (ActivityResult) obj);
                return;
            case 3:
                WebViewActivity.cameraPermissionLauncherLambda13(this.activity, (Map) obj);
                return;
            case 4:
                WebViewActivity.requestNotificationPermissionLauncherLambda16(this.activity, ((Boolean) obj).booleanValue());
                return;
            case 5:
                WebViewActivity.smFileChooserLauncherLambda18(this.activity, (Uri) obj);
                return;
            case 6:
                WebViewActivity.btEnableLauncherLambda20(this.activity, (Uri) obj);
                return;
            case 7:
                WebViewActivity.btScanPermissionLauncherLambda23(this.activity, (Uri) obj);
                return;
            case 8:
                WebViewActivity.isFilePermissionGrantedLambda4(this.activity, ((Boolean) obj).booleanValue());
                return;
            case 9:
                WebViewActivity.cameraLauncherLambda5(this.activity, (Map) obj);
                return;
            case 10:
                WebViewActivity.contactsPickerLauncherLambda10(this.activity, (Map) obj);
                return;
            case 11:
                WebViewActivity.ledCameraLauncherLambda3(this.activity, (Map) obj);
                return;
            case 12:
                WebViewActivity.activityResultLauncherLambda6(this.activity, (ActivityResult) obj);
                return;
            case 13:
                WebViewActivity.smFileChooserLauncherLambda19(this.activity, (Uri) obj);
                return;
            case 14:
                // Kind 14 expects a List, unlike every other case.
                WebViewActivity.requestNotificationPermissionLauncherLambda21(this.activity, (List) obj);
                return;
            // Kind 0, kind 15 and any value outside 1 to 14 all reach createPdfLauncherLambda36.
            default:
                WebViewActivity.createPdfLauncherLambda36(this.activity, (ActivityResult) obj);
                return;
        }
    }
}
