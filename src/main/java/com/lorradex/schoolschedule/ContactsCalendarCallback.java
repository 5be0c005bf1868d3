/*
 * Turns a String result into a contact or event write report: invoke passes the stored callback
 * id, the id converted with String.valueOf, and the received string to ContactsCalendarApis. Kinds
 * 0 and 1 both go to emitContactWrite, while 2 and every other value go to emitEventWrite.
 */
package com.lorradex.schoolschedule;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Receives a String result. callbackId and id are fixed at construction, and kind only chooses
 * which handler gets them.
 */
public final class ContactsCalendarCallback implements Function1 {

    public final ContactsCalendarApis apis;

    public final String callbackId;

    public final Long id;

    public final int kind;

    public ContactsCalendarCallback(ContactsCalendarApis contactsCalendarApis, String callbackId, Long id, int kind) {
        this.kind = kind;
        this.apis = contactsCalendarApis;
        this.callbackId = callbackId;
        this.id = id;
    }

    @Override
    public Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // String.valueOf on a null Long yields the text null rather than throwing, so a
                // missing id still reaches the handler as that text.
                this.apis.emitContactWrite(this.callbackId, String.valueOf(this.id), (String) obj);
                return Unit.INSTANCE;
            case 1:
                this.apis.emitContactWrite(this.callbackId, String.valueOf(this.id), (String) obj);
                return Unit.INSTANCE;
            case 2:
                this.apis.emitEventWrite(this.callbackId, String.valueOf(this.id), (String) obj);
                return Unit.INSTANCE;
            default:
                this.apis.emitEventWrite(this.callbackId, String.valueOf(this.id), (String) obj);
                return Unit.INSTANCE;
        }
    }

}
