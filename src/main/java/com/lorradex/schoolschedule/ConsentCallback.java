package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function1;

// Kind 0 continues the consent flow, kind 1 reports a refused UDP listen.
public final class ConsentCallback implements Function1 {
    public final int kind;
    public final Object owner;
    public final int index;
    public final Object argument;

    /**
     * Kind 1: argument holds the callbackId, and index is the port of the refused UDP listen.
     */
    public ConsentCallback(LocalNetworkApis owner, int index, String argument) {
        this.kind = 1;
        this.owner = owner;
        this.argument = argument;
        this.index = index;
    }

    public ConsentCallback(ConsentFlow owner, int index, Function1 argument) {
        this.kind = 0;
        this.owner = owner;
        this.index = index;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object obj) {
        // Both branches cast obj to String; any other type throws ClassCastException, while null
        // passes through.
        switch (this.kind) {
            case 0:
                ConsentFlow.finishPrivacyOptions((ConsentFlow) this.owner, this.index, (Function1) this.argument, (String) obj);
                return kotlin.Unit.INSTANCE;
            default:
                ((LocalNetworkApis) this.owner).releaseSlot();
                ((LocalNetworkApis) this.owner).udpListenFailed((String) this.argument, this.index, (String) obj);
                return kotlin.Unit.INSTANCE;
        }
    }
}
