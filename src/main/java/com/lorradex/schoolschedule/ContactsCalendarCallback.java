package com.lorradex.schoolschedule;

import kotlin.Unit;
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
                this.apis.emitContactWrite(this.text, String.valueOf(this.id), (String) obj);
                return Unit.INSTANCE;
            case 1:
                this.apis.emitContactWrite(this.text, String.valueOf(this.id), (String) obj);
                return Unit.INSTANCE;
            case 2:
                this.apis.emitEventWrite(this.text, String.valueOf(this.id), (String) obj);
                return Unit.INSTANCE;
            // Every kind other than 0 to 2 is treated as a delete result.
            default:
                this.apis.emitEventWrite(this.text, String.valueOf(this.id), (String) obj);
                return Unit.INSTANCE;
        }
    }

}
