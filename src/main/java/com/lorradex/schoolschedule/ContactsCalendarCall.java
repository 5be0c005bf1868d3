package com.lorradex.schoolschedule;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Deferred contacts or calendar call on one id and one string, chosen by kind.
 */
public final class ContactsCalendarCall implements Function0 {
    public final int kind;
    public final ContactsCalendarApis apis;
    public final long value;
    public final String text;

    public ContactsCalendarCall(ContactsCalendarApis apis, long value, String text, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.value = value;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        // Any value above 2 answers a failed event delete.
        return switch (kind) {
            case 0 -> ContactsCalendarApis.runDeleteContact(apis, value, text);
            case 1 -> ContactsCalendarApis.runDeleteEvent(apis, value, text);
            case 2 -> { apis.emitContactWrite(text, String.valueOf(value), "delete_failed"); yield Unit.INSTANCE; }
            default -> { apis.emitEventWrite(text, String.valueOf(value), "delete_failed"); yield Unit.INSTANCE; }
        };
    }

    /**
     * The same fields as the first constructor, with text and value swapped in the signature, so
     * either argument order builds an identical call.
     */
    public ContactsCalendarCall(ContactsCalendarApis apis, String text, long value, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.text = text;
        this.value = value;
    }
}
