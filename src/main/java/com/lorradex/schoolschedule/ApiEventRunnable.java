/*
 * Packs twelve deferred calls into one posted Runnable. kind picks the call, and target and
 * argument give it a receiver and an input. The calls reach Bluetooth scanning and connecting,
 * local network reading and discovery, NFC write timeouts, event emission, contact and calendar
 * actions, SMS failure, camera preview binding, splash hiding, web permission requests and popup
 * closing. Nothing runs until run is called, and each run repeats the same call.
 */
package com.lorradex.schoolschedule;

import androidx.camera.lifecycle.ProcessCameraProvider;
import com.google.common.util.concurrent.ListenableFuture;
import kotlin.jvm.functions.Function0;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

/**
 * One Runnable for many posted actions. target and argument are cast per case, so they must match
 * kind.
 */
public final class ApiEventRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Argument order is target, argument, kind, unlike the field order.
     */
    public ApiEventRunnable(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> BluetoothApis.bridgeBeginScan((BluetoothApis) target, (BluetoothApis.ScanRun) argument);
            case 1 -> BluetoothApis.bridgeStartConnect((BluetoothApis) target, (BluetoothApis.GattLink) argument);
            // The roles are reversed here: target holds the Connection and argument the
            // LocalNetworkApis that reads it.
            case 2 -> ((LocalNetworkApis) argument).readLoop((LocalNetworkApis.Connection) target);
            case 3 -> {
                // The scan ran its full window: it ends as a success (finishDiscovery ignores a scan already ended).
                ((LocalNetworkApis) target).finishDiscovery((LocalNetworkApis.Discovery) argument, true, "");
            }
            case 4 -> ((NfcApis) target).onWriteTimeout((NfcApis.WriteSession) argument);
            case 5 -> AndroidAPI.emit((AndroidAPI) target, (String) argument);
            case 6 -> ContactsCalendarApis.runActions((Function0) target, (Function0) argument);
            // The string argument is finished with the fixed reason send_failed.
            case 7 -> ((SmsApis) target).finish((String) argument, "send_failed");
            case 8 -> WebViewActivity.bindCameraPreview((ListenableFuture<ProcessCameraProvider>) target, (WebViewActivity) argument);
            case 9 -> WebViewActivity.hideSplashView((View) target, (WebViewActivity) argument);
            case 10 -> AppWebChromeClient.handleWebPermissionRequest((PermissionRequest) target, (WebViewActivity) argument);
            // Any kind outside 0 to 10 lands here and closes the popup.
            default -> PopupWebViewClient.closePopupIfCurrent((WebViewActivity) target, (WebView) argument);
        }
    }
}
