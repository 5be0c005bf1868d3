package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

/**
 * Event query over startMillis to endMillis. Title first in the constructor gives kind 0, and
 * title last gives kind 1.
 */
public final class ContactsQueryTask implements Function0 {

    public final ContactsCalendarApis apis;

    public final String title;
    public final long startMillis;
    public final long endMillis;

    public final Long calendarId;
    public final int flags;
    public final int count;

    public final int kind;

    public ContactsQueryTask(ContactsCalendarApis contactsCalendarApis, String str, long j6, long j7, Long l6, int i6, int i7) {
        this.kind = 0;
        this.apis = contactsCalendarApis;
        this.title = str;
        this.startMillis = j6;
        this.endMillis = j7;
        this.calendarId = l6;
        this.flags = i6;
        this.count = i7;
    }

    @Override
    public Object invoke() {
        int i6 = this.kind;
        switch (i6) {
            case 0:
                // Both targets receive the same arguments in the same order; only the callee
                // differs.
                return ContactsCalendarApis.listEventsInRange(this.apis, this.startMillis, this.endMillis, this.calendarId, this.flags, this.count, this.title);
            default:
                return ContactsCalendarApis.findEventsInRange(this.apis, this.startMillis, this.endMillis, this.calendarId, this.flags, this.count, this.title);
        }
    }

    public ContactsQueryTask(ContactsCalendarApis contactsCalendarApis, long j6, long j7, Long l6, int i6, int i7, String str) {
        this.kind = 1;
        this.apis = contactsCalendarApis;
        this.startMillis = j6;
        this.endMillis = j7;
        this.calendarId = l6;
        this.flags = i6;
        this.count = i7;
        this.title = str;
    }

}
