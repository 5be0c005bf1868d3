package com.lorradex.schoolschedule;

/**
 * Kind 0 prints the page; any other value requests a location update.
 */
public final class AndroidApiRunnable implements Runnable {

    public final AndroidAPI api;

    public final int kind;

    public AndroidApiRunnable(AndroidAPI androidAPI, int i6) {
        this.kind = i6;
        this.api = androidAPI;
    }

    @Override
    public void run() {
        int i6 = this.kind;
        switch (i6) {
            case 0:
                AndroidAPI.printPage2(this.api);
                return;
            default:
                AndroidAPI.requestLocationUpdate(this.api);
                return;
        }
    }

}
