/*
 * Holds an AndroidAPI instance, two strings and a kind, and invoke forwards the strings in stored
 * order to the static AndroidAPI method picked by kind, returning its result so the call can run
 * later as a Function0. The instance-first constructor lets the caller choose the kind, while the
 * other fixes it.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

/**
 * Selects a two-string AndroidAPI call by kind. Any value below 0 or above 4 reaches launchShareFile.
 */
public final class AndroidApiStringTask implements Function0 {

    /**
     * Passed as the second argument of each target call, right after the AndroidAPI instance.
     */
    public final String first;

    public final AndroidAPI api;

    /**
     * Always the last argument of the target call, whichever constructor stored it.
     */
    public final String second;

    public final int kind;

    /**
     * For example, kind 2 later calls capturePhoto with the instance, then str, then str2.
     */
    public AndroidApiStringTask(AndroidAPI androidAPI, String str, String str2, int kind) {
        this.kind = kind;
        this.api = androidAPI;
        this.first = str;
        this.second = str2;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                return AndroidAPI.openSpecialAccess(this.api, this.first, this.second);
            case 1:
                return AndroidAPI.pickFileInto(this.api, this.first, this.second);
            case 2:
                return AndroidAPI.capturePhoto(this.api, this.first, this.second);
            case 3:
                return AndroidAPI.requestSinglePermission(this.api, this.first, this.second);
            case 4:
                return AndroidAPI.startSensorListening(this.api, this.first, this.second);
            default:
                return AndroidAPI.launchShareFile(this.api, this.first, this.second);
        }
    }

    /**
     * The string-first order always gives kind 5, the launchShareFile branch. Targets still receive
     * api, first, second.
     */
    public AndroidApiStringTask(String str, AndroidAPI androidAPI, String str2) {
        this.kind = 5;
        this.first = str;
        this.api = androidAPI;
        this.second = str2;
    }

}
