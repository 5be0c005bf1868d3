package com.lorradex.schoolschedule;

/**
 * Worker-thread body of getAudioFileBase64 and httpGet. The constructor's argument order picks the
 * kind: api first reads an audio file, url first runs the GET.
 */
public final class AndroidAPIRunnable implements Runnable {

    public final AndroidAPI api;

    public final String first;

    public final String second;

    public final int kind;

    public AndroidAPIRunnable(AndroidAPI androidAPI, String str, String str2) {
        this.kind = 0;
        this.api = androidAPI;
        this.first = str;
        this.second = str2;
    }

    public AndroidAPIRunnable(String str, AndroidAPI androidAPI, String str2) {
        this.kind = 1;
        this.first = str;
        this.api = androidAPI;
        this.second = str2;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                AndroidAPI.readAudioFileBase64(this.api, this.first, this.second);
                return;
            default:
                AndroidAPI.performHttpGet(this.api, this.first, this.second);
                return;
        }
    }

}
