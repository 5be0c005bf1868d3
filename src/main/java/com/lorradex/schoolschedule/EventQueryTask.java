/*
 * Wraps one event query as a no-argument Function0 so it can run later: a constructor stores the
 * arguments, and invoke forwards them to a static ContactsCalendarApis method picked by kind. Kind
 * 0 calls queryEventsGranted, and any other kind calls queryEventsOnWorker.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

/**
 * Event query over startMillis to endMillis. callbackId first in the constructor gives kind 0,
 * and callbackId last gives kind 1.
 */
public final class EventQueryTask implements Function0 {

    public final ContactsCalendarApis apis;

    public final String callbackId;
    public final long startMillis;
    public final long endMillis;

    /**
     * Boxed Long, so it can hold null; it is passed on unchanged.
     */
    public final Long calendarId;
    public final int limit;
    public final int offset;

    /**
     * Only the constructors set this, to 0 or 1, and it never changes afterward.
     */
    public final int kind;

    public EventQueryTask(ContactsCalendarApis contactsCalendarApis, String callbackId, long startMillis, long endMillis, Long calendarId, int limit, int offset) {
        this.kind = 0;
        this.apis = contactsCalendarApis;
        this.callbackId = callbackId;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.calendarId = calendarId;
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                // Both targets receive the same arguments in the same order; only the callee
                // differs.
                return ContactsCalendarApis.queryEventsGranted(this.apis, this.startMillis, this.endMillis, this.calendarId, this.limit, this.offset, this.callbackId);
            // Here this means kind 1, from the constructor that takes callbackId last.
            default:
                return ContactsCalendarApis.queryEventsOnWorker(this.apis, this.startMillis, this.endMillis, this.calendarId, this.limit, this.offset, this.callbackId);
        }
    }

    /**
     * Where the String sits in the argument list decides which overload the compiler binds, and
     * with it the target method.
     */
    public EventQueryTask(ContactsCalendarApis contactsCalendarApis, long startMillis, long endMillis, Long calendarId, int limit, int offset, String callbackId) {
        this.kind = 1;
        this.apis = contactsCalendarApis;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.calendarId = calendarId;
        this.limit = limit;
        this.offset = offset;
        this.callbackId = callbackId;
    }

}
