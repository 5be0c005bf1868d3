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
        // Only kind 0 runs doFormUpdateLambda5; every other value loads the form. obj must be a
        // String.
        switch (this.kind) {
            case 0:
                return ConsentFlow.doFormUpdateLambda5(this.flow, this.index, (String) obj);
            default:
                return ConsentFlow.loadFormLambda8(this.flow, this.index, (String) obj);
        }
    }
}
