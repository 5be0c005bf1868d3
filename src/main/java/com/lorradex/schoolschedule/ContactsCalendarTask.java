package com.lorradex.schoolschedule;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ContactsCalendarTask implements Function0 {
    public final int kind;
    public final ContactsCalendarApis apis;
    public final Long id;
    public final String callbackId;

    public ContactsCalendarTask(ContactsCalendarApis apis, Long id, String callbackId, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.id = id;
        this.callbackId = callbackId;
    }

    /**
     * Same fields as the other constructor with id and callbackId swapped in the signature; the
     * explicit kind, not the overload, picks the task.
     */
    public ContactsCalendarTask(ContactsCalendarApis apis, String callbackId, Long id, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.callbackId = callbackId;
        this.id = id;
    }

    @Override
    public final Object invoke() {
        // Every handler gets id before callbackId. Kind 7 and anything outside 0 to 6 run
        // deleteEventOnWorker; id is a boxed Long passed as is, so it may arrive null.
        switch (this.kind) {
            case 0:
                this.apis.emitContactWrite(this.callbackId, String.valueOf(this.id), "write_failed");
                return Unit.INSTANCE;
            case 1:
                return ContactsCalendarApis.deleteContactGranted(this.apis, this.id, this.callbackId);
            case 2:
                this.apis.emitContactWrite(this.callbackId, String.valueOf(this.id), "delete_failed");
                return Unit.INSTANCE;
            case 3:
                return ContactsCalendarApis.deleteContactOnWorker(this.apis, this.id, this.callbackId);
            case 4:
                this.apis.emitEventWrite(this.callbackId, String.valueOf(this.id), "write_failed");
                return Unit.INSTANCE;
            case 5:
                return ContactsCalendarApis.deleteEventGranted(this.apis, this.id, this.callbackId);
            case 6:
                this.apis.emitEventWrite(this.callbackId, String.valueOf(this.id), "delete_failed");
                return Unit.INSTANCE;
            default:
                return ContactsCalendarApis.deleteEventOnWorker(this.apis, this.id, this.callbackId);
        }
    }
}
