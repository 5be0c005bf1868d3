package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

/**
 * Selects one no-argument AndroidAPI call by kind. Kinds 0 to 13 are explicit, and every other
 * value calls showNotificationNow.
 */
public final class AndroidApiGetter implements Function0 {

    public final AndroidAPI api;

    public final int kind;

    /**
     * Cases match by number only, so reordering or inserting a case redirects existing callers
     * without any compile error.
     */
    public AndroidApiGetter(AndroidAPI androidAPI, int i6) {
        this.kind = i6;
        this.api = androidAPI;
    }

    @Override
    public Object invoke() {
        int i6 = this.kind;
        switch (i6) {
            case 0:
                // Each branch returns the target's result unchanged.
                return AndroidAPI.runBridgeCall(this.api);
            case 1:
                return AndroidAPI.setTorchState(this.api);
            case 2:
                return AndroidAPI.isAudioRecordingActive(this.api);
            case 3:
                return AndroidAPI.openNotificationSettings2(this.api);
            case 4:
                return AndroidAPI.openExactAlarmSettings2(this.api);
            case 5:
                return AndroidAPI.openAppSettings2(this.api);
            case 6:
                return AndroidAPI.getSensorManager2(this.api);
            case 7:
                return AndroidAPI.getLocationManager2(this.api);
            case 8:
                return AndroidAPI.getNotificationManager2(this.api);
            case 9:
                return AndroidAPI.getClipboardManager(this.api);
            case 10:
                return AndroidAPI.isTelephonyAvailable(this.api);
            case 11:
                return AndroidAPI.isLocalProject(this.api);
            case 12:
                return AndroidAPI.getGeocoder2(this.api);
            case 13:
                return AndroidAPI.stopCameraPreview2(this.api);
            default:
                return AndroidAPI.showNotificationNow(this.api);
        }
    }

}
