/*
 * Wraps one of fifteen no-argument AndroidAPI calls as a Kotlin Function0 so the call can be
 * stored and run later. The constructor fixes the AndroidAPI instance and a kind number, and
 * invoke switches on that number to pick the static AndroidAPI method, passing the stored instance
 * and returning its result.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class AndroidApiGetter implements Function0 {

    public final AndroidAPI api;

    /**
     * Chooses the call in invoke; it is final, so an instance makes the same call every time it is
     * invoked.
     */
    public final int kind;

    public AndroidApiGetter(AndroidAPI androidAPI, int kind) {
        this.kind = kind;
        this.api = androidAPI;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                return AndroidAPI.hasNotificationPermission(this.api);
            case 1:
                return AndroidAPI.requestTorchPermission(this.api);
            case 2:
                return AndroidAPI.audioPermissionGranted(this.api);
            case 3:
                return AndroidAPI.launchNotificationSettings(this.api);
            case 4:
                return AndroidAPI.launchExactAlarmSettings(this.api);
            case 5:
                return AndroidAPI.launchAppSettings(this.api);
            case 6:
                return AndroidAPI.getSensorManager(this.api);
            case 7:
                return AndroidAPI.getLocationManager(this.api);
            case 8:
                return AndroidAPI.getNotificationManager(this.api);
            case 9:
                return AndroidAPI.getClipboardManager(this.api);
            case 10:
                return AndroidAPI.isLocalProjectForTelephony(this.api);
            case 11:
                return AndroidAPI.isLocalProject(this.api);
            case 12:
                return AndroidAPI.getGeocoder(this.api);
            case 13:
                return AndroidAPI.stopCameraPreview(this.api);
            // Every kind outside 0 to 13 lands here, so both kind 14 and kind -1 show the
            // notification through showNotificationNow.
            default:
                return AndroidAPI.showNotificationNow(this.api);
        }
    }

}
