/*
 * Wraps a one-string AndroidAPI call as a Function0. The constructor stores the AndroidAPI
 * instance, a string and a kind, and invoke passes the instance and string to the static method
 * the kind selects, returning its result. Kinds 3 and 5 both call startLocationUpdates, and kinds
 * 7 and 9 both call startAudioRecording, so each of those pairs behaves the same.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class AndroidApiSupplier implements Function0 {

    public final AndroidAPI api;

    public final String arg;

    public final int kind;

    public AndroidApiSupplier(AndroidAPI androidAPI, String str, int kind) {
        this.kind = kind;
        this.api = androidAPI;
        this.arg = str;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                return AndroidAPI.showToastMessage(this.api, this.arg);
            case 1:
                return AndroidAPI.launchNotificationPermissionRequest(this.api, this.arg);
            case 2:
                return AndroidAPI.copyTextToClipboard(this.api, this.arg);
            case 3:
                return AndroidAPI.startLocationUpdates(this.api, this.arg);
            case 4:
                return AndroidAPI.emitLocationUpdatesDenied(this.api, this.arg);
            case 5:
                return AndroidAPI.startLocationUpdates(this.api, this.arg);
            case 6:
                return AndroidAPI.shareTextContent(this.api, this.arg);
            case 7:
                return AndroidAPI.startAudioRecording(this.api, this.arg);
            case 8:
                return AndroidAPI.emitAudioStartDenied(this.api, this.arg);
            case 9:
                return AndroidAPI.startAudioRecording(this.api, this.arg);
            case 10:
                return AndroidAPI.stopAudioRecording(this.api, this.arg);
            case 11:
                return AndroidAPI.retryGetLocation(this.api, this.arg);
            case 12:
                return AndroidAPI.rejectLocationWithoutPermission(this.api, this.arg);
            case 13:
                return AndroidAPI.requestLocation(this.api, this.arg);
            // Any kind outside 0 to 13 lands here, so kind 14 or a negative value captures a photo
            // through capturePhotoRear.
            default:
                return AndroidAPI.capturePhotoRear(this.api, this.arg);
        }
    }

}
