package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function1;

/**
 * Receives a String result. text and id are fixed at construction, and kind only chooses which
 * handler gets them.
 */
public final class ContactsCalendarCallback implements Function1 {

    public final ContactsCalendarApis apis;

    public final String text;

    public final Long id;

    public final int kind;

    public ContactsCalendarCallback(ContactsCalendarApis contactsCalendarApis, String str, Long l6, int i6) {
        this.kind = i6;
        this.apis = contactsCalendarApis;
        this.text = str;
        this.id = l6;
    }

    @Override
    public Object invoke(Object obj) {
        int i6 = this.kind;
        switch (i6) {
            case 0:
                return ContactsCalendarApis.handleLookupResult(this.apis, this.text, this.id, (String) obj);
            case 1:
                return ContactsCalendarApis.handleUpdateResult(this.apis, this.text, this.id, (String) obj);
            case 2:
                return ContactsCalendarApis.handleInsertResult(this.apis, this.text, this.id, (String) obj);
            // Every kind other than 0 to 2 is treated as a delete result.
            default:
                return ContactsCalendarApis.handleDeleteResult(this.apis, this.text, this.id, (String) obj);
        }
    }

}
