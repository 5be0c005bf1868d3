package com.lorradex.schoolschedule;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Deferred contacts or calendar call on one id and one string, chosen by kind.
 */
public final class ContactsCalendarCall implements Function0 {
    public final int kind;
    public final ContactsCalendarApis apis;
    public final long id;
    public final String callbackId;

    public ContactsCalendarCall(ContactsCalendarApis apis, long id, String callbackId, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.id = id;
        this.callbackId = callbackId;
    }

    @Override
    public final Object invoke() {
        // Any value above 2 answers a failed event delete.
        return switch (kind) {
            case 0 -> ContactsCalendarApis.runDeleteContact(apis, id, callbackId);
            case 1 -> ContactsCalendarApis.runDeleteEvent(apis, id, callbackId);
            case 2 -> { apis.emitContactWrite(callbackId, String.valueOf(id), "delete_failed"); yield Unit.INSTANCE; }
            default -> { apis.emitEventWrite(callbackId, String.valueOf(id), "delete_failed"); yield Unit.INSTANCE; }
        };
    }

    /**
     * The same fields as the first constructor, with callbackId and id swapped in the signature, so
     * either argument order builds an identical call.
     */
    public ContactsCalendarCall(ContactsCalendarApis apis, String callbackId, long id, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.callbackId = callbackId;
        this.id = id;
    }
}
