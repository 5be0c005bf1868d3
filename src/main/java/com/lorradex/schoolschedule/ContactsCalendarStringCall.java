package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function1;

/**
 * One-argument callback that passes the fixed text and the received string to a query or insert
 * handler.
 */
public final class ContactsCalendarStringCall implements Function1 {
    public final int switching_field;
    public final ContactsCalendarApis apis;
    public final String text;

    public ContactsCalendarStringCall(ContactsCalendarApis apis, String text, int switching_field) {
        this.switching_field = switching_field;
        this.apis = apis;
        this.text = text;
    }

    @Override
    public final Object invoke(Object output) {
        // output must be a String or null. Any value above 3 runs handleEventInsert.
        return switch (switching_field) {
            case 0 -> ContactsCalendarApis.handleContactsQuery(apis, text, (String) output);
            case 1 -> ContactsCalendarApis.handleEventsQuery(apis, text, (String) output);
            case 2 -> ContactsCalendarApis.handleCalendarsQuery(apis, text, (String) output);
            case 3 -> ContactsCalendarApis.handleContactInsert(apis, text, (String) output);
            default -> ContactsCalendarApis.handleEventInsert(apis, text, (String) output);
        };
    }
}
