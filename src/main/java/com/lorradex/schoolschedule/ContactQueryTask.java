package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;
import java.util.Set;

/**
 * Deferred call into ContactsCalendarApis. Which constructor runs fixes kind, so the argument
 * order alone decides the target.
 */
public final class ContactQueryTask implements Function0 {

    public final ContactsCalendarApis apis;

    public final String search;
    public final int limit;
    public final int offset;

    public final Set<String> fields;

    public final String callbackId;

    public final int kind;

    /**
     * With callbackId as the last argument, this gives kind 0, which calls queryContactsOnWorker.
     */
    public ContactQueryTask(ContactsCalendarApis contactsCalendarApis, String search, int limit, int offset, Set<String> fields, String callbackId) {
        this.kind = 0;
        this.apis = contactsCalendarApis;
        this.search = search;
        this.limit = limit;
        this.offset = offset;
        this.fields = fields;
        this.callbackId = callbackId;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                return ContactsCalendarApis.queryContactsOnWorker(this.apis, this.search, this.limit, this.offset, this.fields, this.callbackId);
            // Every kind other than 0 ends here.
            default:
                return ContactsCalendarApis.queryContactsGranted(this.apis, this.callbackId, this.limit, this.offset, this.fields, this.search);
        }
    }

    /**
     * With callbackId as the second argument, this gives kind 1. The stored fields match the
     * other constructor.
     */
    public ContactQueryTask(ContactsCalendarApis contactsCalendarApis, String callbackId, String search, int limit, int offset, Set<String> fields) {
        this.kind = 1;
        this.apis = contactsCalendarApis;
        this.callbackId = callbackId;
        this.search = search;
        this.limit = limit;
        this.offset = offset;
        this.fields = fields;
    }

}
