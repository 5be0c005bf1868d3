package com.lorradex.schoolschedule;

/**
 * Kind 0 prints the page; any other value times out the pending single location request.
 */
public final class AndroidApiRunnable implements Runnable {

    public final AndroidAPI api;

    public final int kind;

    public AndroidApiRunnable(AndroidAPI androidAPI, int kind) {
        this.kind = kind;
        this.api = androidAPI;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                AndroidAPI.printPageNow(this.api);
                return;
            default:
                AndroidAPI.onSingleLocationTimeout(this.api);
                return;
        }
    }

}
