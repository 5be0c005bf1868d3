package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;
import java.util.Set;

/**
 * Deferred call into ContactsCalendarApis. Which constructor runs fixes kind, so the argument
 * order alone decides the target.
 */
public final class ContactsCalendarCall2 implements Function0 {

    public final ContactsCalendarApis apis;

    public final String query;
    public final int count;
    public final int flags;

    public final Set<String> ids;

    public final String label;

    public final int kind;

    /**
     * With the label as the last argument, this gives kind 0, which calls queryContactsOnWorker.
     */
    public ContactsCalendarCall2(ContactsCalendarApis contactsCalendarApis, String str, int i6, int i7, Set set, String str2) {
        this.kind = 0;
        this.apis = contactsCalendarApis;
        this.query = str;
        this.count = i6;
        this.flags = i7;
        this.ids = set;
        this.label = str2;
    }

    @Override
    public Object invoke() {
        int i6 = this.kind;
        switch (i6) {
            case 0:
                return ContactsCalendarApis.queryContactsOnWorker(this.apis, this.query, this.count, this.flags, this.ids, this.label);
            // Every kind other than 0 ends here.
            default:
                return ContactsCalendarApis.queryContactsGranted(this.apis, this.query, this.count, this.flags, this.ids, this.label);
        }
    }

    /**
     * With the label as the second argument, this gives kind 1. The stored fields match the other
     * constructor.
     */
    public ContactsCalendarCall2(ContactsCalendarApis contactsCalendarApis, String str, String str2, int i6, int i7, Set<String> set) {
        this.kind = 1;
        this.apis = contactsCalendarApis;
        this.query = str;
        this.label = str2;
        this.count = i6;
        this.flags = i7;
        this.ids = set;
    }

}
