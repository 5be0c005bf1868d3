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
        // Both branches receive name, number and text unchanged; only kind 0 runs runLambda37,
        // every other value the connect task.
        switch (this.kind) {
            case 0:
                LocalNetworkApis.runLambda37(this.apis, this.name, this.number, this.text);
                return;
            default:
                LocalNetworkApis.executeConnectTaskLambda30(this.apis, this.name, this.number, this.text);
                return;
        }
    }
}
