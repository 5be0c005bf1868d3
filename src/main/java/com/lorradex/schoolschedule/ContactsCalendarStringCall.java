package com.lorradex.schoolschedule;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One-argument callback that passes the fixed callbackId and the received string to a query or
 * insert handler.
 */
public final class ContactsCalendarStringCall implements Function1 {
    public final int kind;
    public final ContactsCalendarApis apis;
    public final String callbackId;

    public ContactsCalendarStringCall(ContactsCalendarApis apis, String callbackId, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.callbackId = callbackId;
    }

    @Override
    public final Object invoke(Object output) {
        // output must be a String or null. Any value above 3 answers an event insert.
        return switch (kind) {
            case 0 -> { apis.emitContacts(callbackId, (String) output, null, 0, false); yield Unit.INSTANCE; }
            case 1 -> { apis.emitEvents(callbackId, (String) output, null, false); yield Unit.INSTANCE; }
            case 2 -> { apis.emitCalendars(callbackId, (String) output, null); yield Unit.INSTANCE; }
            case 3 -> { apis.emitContactWrite(callbackId, "", (String) output); yield Unit.INSTANCE; }
            default -> { apis.emitEventWrite(callbackId, "", (String) output); yield Unit.INSTANCE; }
        };
    }
}
