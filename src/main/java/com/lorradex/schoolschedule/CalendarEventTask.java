/*
 * Defers a calendar event insert for one EventSpec; the constructor chosen decides whether the
 * worker path or the permission-granted path runs, and that call's result is returned.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class CalendarEventTask implements Function0 {
    /**
     * Set only by the constructors, to 0 or 1.
     */
    public final int kind;
    public final ContactsCalendarApis apis;
    public final ContactsCalendarApis.EventSpec spec;
    public final String callbackId;

    /**
     * spec before callbackId selects kind 0, which runs insertEventOnWorker.
     */
    public CalendarEventTask(ContactsCalendarApis apis, ContactsCalendarApis.EventSpec spec, String callbackId) {
        this.kind = 0;
        this.apis = apis;
        this.spec = spec;
        this.callbackId = callbackId;
    }

    /**
     * Putting callbackId before spec selects kind 1; both handlers still receive spec then
     * callbackId regardless of constructor order.
     */
    public CalendarEventTask(ContactsCalendarApis apis, String callbackId, ContactsCalendarApis.EventSpec spec) {
        this.kind = 1;
        this.apis = apis;
        this.callbackId = callbackId;
        this.spec = spec;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Both handlers' results are returned unchanged as the function's value.
                return ContactsCalendarApis.insertEventOnWorker(this.apis, this.spec, this.callbackId);
            default:
                return ContactsCalendarApis.insertEventGranted(this.apis, this.spec, this.callbackId);
        }
    }
}
