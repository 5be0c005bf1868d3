package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function1;

public final class ConsentStep implements Function1 {
    public final int kind;
    public final ConsentFlow flow;
    public final int index;

    public ConsentStep(ConsentFlow flow, int index, int kind) {
        this.kind = kind;
        this.flow = flow;
        this.index = index;
    }

    @Override
    public final Object invoke(Object obj) {
        // Only kind 0 reports a failed update; every other value finishes the required form. obj
        // must be a String.
        switch (this.kind) {
            case 0:
                ConsentFlow.failUpdate(this.flow, this.index, (String) obj);
                return kotlin.Unit.INSTANCE;
            default:
                ConsentFlow.finishForm(this.flow, this.index, (String) obj);
                return kotlin.Unit.INSTANCE;
        }
    }
}
