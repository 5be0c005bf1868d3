/*
 * Defers either saving a contact or finishing an NFC write, depending on the constructor used: the
 * ContactsCalendarApis one sets kind 0, and invoke returns the saveContact result; the
 * WriteSession one sets kind 1, and invoke calls completeWrite on the NfcApis and returns
 * Unit.INSTANCE. The untyped owner and spec fields change meaning between kinds.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class ContactsNfcTask implements Function0 {

    public final Object owner;

    public final Object spec;
    public final boolean enabled;

    public final String text;

    public final int kind;

    public ContactsNfcTask(ContactsCalendarApis contactsCalendarApis, ContactsCalendarApis.ContactSpec contactSpec, boolean canRead, String callbackId) {
        this.kind = 0;
        this.owner = contactsCalendarApis;
        this.spec = contactSpec;
        this.enabled = canRead;
        this.text = callbackId;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                return ContactsCalendarApis.saveContact((ContactsCalendarApis) this.owner, (ContactsCalendarApis.ContactSpec) this.spec, this.enabled, this.text);
            default:
                ((NfcApis) this.spec).completeWrite((NfcApis.WriteSession) this.owner, this.text, this.enabled);
                return kotlin.Unit.INSTANCE;
        }
    }

    public ContactsNfcTask(NfcApis.WriteSession writeSession, NfcApis nfcApis, String error, boolean locked) {
        this.kind = 1;
        this.owner = writeSession;
        this.spec = nfcApis;
        this.text = error;
        this.enabled = locked;
    }

}
