/*
 * Defers a contacts or calendar action keyed only by callbackId. Most kinds report a failure
 * through an emit method and return Unit, while kinds 2 and 4 return the result of a calendar
 * listing call.
 */
package com.lorradex.schoolschedule;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ContactsTask implements Function0 {
    public final int kind;
    public final ContactsCalendarApis apis;
    public final String callbackId;

    public ContactsTask(ContactsCalendarApis apis, String callbackId, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.callbackId = callbackId;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 5 each have a case; 6 and every other value, negatives included, answer
        // an event insert failure. callbackId is forwarded unchanged.
        switch (this.kind) {
            case 0:
                // A failed contacts read reports null data, zero and false alongside the error
                // code.
                this.apis.emitContacts(this.callbackId, "read_failed", null, 0, false);
                return Unit.INSTANCE;
            case 1:
                // This class keeps no id, so the written-item argument is an empty string; the
                // event write failure in the default branch does the same.
                this.apis.emitContactWrite(this.callbackId, "", "write_failed");
                return Unit.INSTANCE;
            case 2:
                return ContactsCalendarApis.listCalendarsGranted(this.apis, this.callbackId);
            case 3:
                this.apis.emitCalendars(this.callbackId, "read_failed", null);
                return Unit.INSTANCE;
            case 4:
                return ContactsCalendarApis.listCalendarsOnWorker(this.apis, this.callbackId);
            case 5:
                this.apis.emitEvents(this.callbackId, "read_failed", null, false);
                return Unit.INSTANCE;
            default:
                this.apis.emitEventWrite(this.callbackId, "", "write_failed");
                return Unit.INSTANCE;
        }
    }
}
