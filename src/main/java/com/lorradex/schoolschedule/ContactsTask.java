package com.lorradex.schoolschedule;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ContactsTask implements Function0 {
    public final int kind;
    public final ContactsCalendarApis apis;
    public final String name;

    /**
     * kind is taken as given; nothing checks its range.
     */
    public ContactsTask(ContactsCalendarApis apis, String name, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 5 each have a case; 6 and every other value, negatives included, answer
        // an event insert failure. name is forwarded unchanged.
        switch (this.kind) {
            case 0:
                this.apis.emitContacts(this.name, "read_failed", null, 0, false);
                return Unit.INSTANCE;
            case 1:
                this.apis.emitContactWrite(this.name, "", "write_failed");
                return Unit.INSTANCE;
            case 2:
                return ContactsCalendarApis.listCalendarsGranted(this.apis, this.name);
            case 3:
                this.apis.emitCalendars(this.name, "read_failed", null);
                return Unit.INSTANCE;
            case 4:
                return ContactsCalendarApis.listCalendarsOnWorker(this.apis, this.name);
            case 5:
                this.apis.emitEvents(this.name, "read_failed", null, false);
                return Unit.INSTANCE;
            default:
                this.apis.emitEventWrite(this.name, "", "write_failed");
                return Unit.INSTANCE;
        }
    }
}
