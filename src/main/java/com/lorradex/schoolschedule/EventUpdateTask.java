package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

/**
 * The callbackId-then-id constructor runs once WRITE_CALENDAR is granted, and the
 * id-then-callbackId constructor updates the event. Both targets receive id before callbackId.
 */
public final class EventUpdateTask implements Function0 {

    public final ContactsCalendarApis apis;

    public final Long id;

    public final String callbackId;

    public final ContactsCalendarApis.EventSpec spec;

    public final int kind;

    public EventUpdateTask(ContactsCalendarApis contactsCalendarApis, String callbackId, Long id, ContactsCalendarApis.EventSpec eventSpec) {
        this.kind = 0;
        this.apis = contactsCalendarApis;
        this.callbackId = callbackId;
        this.id = id;
        this.spec = eventSpec;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                return ContactsCalendarApis.updateEventGranted(this.apis, this.id, this.callbackId, this.spec);
            default:
                return ContactsCalendarApis.updateEvent(this.apis, this.id, this.callbackId, this.spec);
        }
    }

    /**
     * Only this constructor yields kind 1, which calls updateEvent.
     */
    public EventUpdateTask(ContactsCalendarApis contactsCalendarApis, Long id, String callbackId, ContactsCalendarApis.EventSpec eventSpec) {
        this.kind = 1;
        this.apis = contactsCalendarApis;
        this.id = id;
        this.callbackId = callbackId;
        this.spec = eventSpec;
    }

}
