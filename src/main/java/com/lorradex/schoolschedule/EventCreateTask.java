package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

/**
 * The title-then-id constructor creates an event, and the id-then-title constructor updates one.
 * Both targets receive id before title.
 */
public final class EventCreateTask implements Function0 {

    public final ContactsCalendarApis apis;

    public final Long id;

    public final String title;

    public final ContactsCalendarApis.EventSpec spec;

    public final int kind;

    public EventCreateTask(ContactsCalendarApis contactsCalendarApis, String str, Long l6, ContactsCalendarApis.EventSpec eventSpec) {
        this.kind = 0;
        this.apis = contactsCalendarApis;
        this.title = str;
        this.id = l6;
        this.spec = eventSpec;
    }

    @Override
    public Object invoke() {
        int i6 = this.kind;
        switch (i6) {
            case 0:
                return ContactsCalendarApis.updateEventGranted(this.apis, this.id, this.title, this.spec);
            default:
                return ContactsCalendarApis.updateEvent(this.apis, this.id, this.title, this.spec);
        }
    }

    /**
     * Only this constructor yields kind 1, which calls updateEvent.
     */
    public EventCreateTask(ContactsCalendarApis contactsCalendarApis, Long l6, String str, ContactsCalendarApis.EventSpec eventSpec) {
        this.kind = 1;
        this.apis = contactsCalendarApis;
        this.id = l6;
        this.title = str;
        this.spec = eventSpec;
    }

}
