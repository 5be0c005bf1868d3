package com.lorradex.schoolschedule;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ContactsCalendarTask implements Function0 {
    public final int kind;
    public final ContactsCalendarApis apis;
    public final Long id;
    public final String name;

    public ContactsCalendarTask(ContactsCalendarApis apis, Long id, String name, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.id = id;
        this.name = name;
    }

    /**
     * Same fields as the other constructor with id and name swapped in the signature; the explicit
     * kind, not the overload, picks the task.
     */
    public ContactsCalendarTask(ContactsCalendarApis apis, String name, Long id, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.name = name;
        this.id = id;
    }

    @Override
    public final Object invoke() {
        // Every handler gets id before name. Kind 7 and anything outside 0 to 6 run deleteEventOnWorker;
        // id is a boxed Long passed as is, so it may arrive null.
        switch (this.kind) {
            case 0:
                this.apis.emitContactWrite(this.name, String.valueOf(this.id), "write_failed");
                return Unit.INSTANCE;
            case 1:
                return ContactsCalendarApis.deleteContactGranted(this.apis, this.id, this.name);
            case 2:
                this.apis.emitContactWrite(this.name, String.valueOf(this.id), "delete_failed");
                return Unit.INSTANCE;
            case 3:
                return ContactsCalendarApis.deleteContactOnWorker(this.apis, this.id, this.name);
            case 4:
                this.apis.emitEventWrite(this.name, String.valueOf(this.id), "write_failed");
                return Unit.INSTANCE;
            case 5:
                return ContactsCalendarApis.deleteEventGranted(this.apis, this.id, this.name);
            case 6:
                this.apis.emitEventWrite(this.name, String.valueOf(this.id), "delete_failed");
                return Unit.INSTANCE;
            default:
                return ContactsCalendarApis.deleteEventOnWorker(this.apis, this.id, this.name);
        }
    }
}
