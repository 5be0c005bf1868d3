package com.lorradex.schoolschedule;

public final class LocalNetworkRunnable implements Runnable {
    public final int kind;
    public final LocalNetworkApis apis;
    public final String name;
    public final int number;
    public final String text;

    public LocalNetworkRunnable(LocalNetworkApis apis, String name, int number, String text, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.name = name;
        this.number = number;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kind 0 is a TCP send (name = base64, number = connection id), every other value the
        // connect (name = host, number = port); text is the callbackId.
        switch (this.kind) {
            case 0:
                this.apis.tcpSendOnIo(this.number, this.name, this.text);
                return;
            default:
                this.apis.connectOnIo(this.name, this.number, this.text);
                return;
        }
    }
}
