/*
 * Runs one of ten deferred calls as a Runnable, chosen by kind: two on BluetoothApis, one that
 * evaluates a blob-fetch script in a WebView, and seven WebViewActivity handlers for photo
 * delivery, document-write errors and file-pick or URI results. The three stored objects are cast
 * to each target's parameter types only when run executes.
 */
package com.lorradex.schoolschedule;

import android.bluetooth.BluetoothSocket;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;

public final class ApiDispatchRunnable implements Runnable {

    public final Object first;

    public final Object second;

    public final Object third;

    public final int kind;

    /**
     * This constructor stores its first argument in second and its second in first, so callers
     * pass values in the order run reads them: for kind 2, a WebView, then the AndroidAPI, then a
     * String.
     */
    public ApiDispatchRunnable(Object obj, Object obj2, Object obj3, int kind) {
        this.kind = kind;
        this.second = obj;
        this.first = obj2;
        this.third = obj3;
    }

    /**
     * Stores its arguments in first, second and third unchanged and fixes kind 1, the bridgePump
     * branch.
     */
    public ApiDispatchRunnable(BluetoothApis bluetoothApis, BluetoothApis.GattLink gattLink, BluetoothApis.GattOp gattOp) {
        this.kind = 1;
        this.first = bluetoothApis;
        this.second = gattLink;
        this.third = gattOp;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                // Because second is cast to the socket, a caller of the general constructor passes
                // the BluetoothSocket first, then the BluetoothApis, then the SppSocket.
                BluetoothApis.readSppStream((BluetoothSocket) this.second, (BluetoothApis) this.first, (BluetoothApis.SppSocket) this.third);
                return;
            case 1:
                BluetoothApis.bridgePump((BluetoothApis) this.first, (BluetoothApis.GattLink) this.second, (BluetoothApis.GattOp) this.third);
                return;
            case 2:
                AndroidAPI.evaluateBlobFetchScript((WebView) this.second, (AndroidAPI) this.first, (String) this.third);
                return;
            case 3:
                WebViewActivity.onPhotoDelivered((WebViewActivity) this.second, (String) this.first, (String) this.third);
                return;
            case 4:
                WebViewActivity.onPhotoDeliveryFailed((WebViewActivity) this.second, (String) this.first, (Throwable) this.third);
                return;
            case 5:
                WebViewActivity.deliverPhotoFileCallback((File) this.second, (WebViewActivity) this.first, (String) this.third);
                return;
            case 6:
                WebViewActivity.onDocumentWriteError((WebViewActivity) this.second, (String) this.first, (Exception) this.third);
                return;
            case 7:
                WebViewActivity.onPickFileContent((WebViewActivity) this.second, (String) this.first, (WebViewActivity.UriReadResult.Content) this.third);
                return;
            case 8:
                WebViewActivity.deliverUriResult((WebViewActivity) this.second, (Uri) this.first, (String) this.third);
                return;
            // Every kind above 8 or below 0 reaches onPickFileError.
            default:
                WebViewActivity.onPickFileError((WebViewActivity) this.second, (String) this.first, (WebViewActivity.UriReadResult.Error) this.third);
                return;
        }
    }

}
