/*
 * Adapts a one-argument Boolean result into one of three handlers, each given the stored objects
 * plus that Boolean: a contact-access result, a step after a permission disclosure, or a call
 * confirmation. The stored fields are cast per kind inside invoke, and a non-Boolean argument
 * fails the cast.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function1;
import java.util.List;

public final class ApiResultFunction implements Function1 {

    public final Object first;
    public final Object second;
    public final Object third;

    public final int kind;

    public ApiResultFunction(Object obj, Object obj2, Object obj3, int kind) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // Kind 0 passes third before second, so callers store the ContactSpec third and
                // the String second.
                return ContactsCalendarApis.onContactAccessResult((ContactsCalendarApis) this.first, (ContactsCalendarApis.ContactSpec) this.third, (Boolean) obj, (String) this.second);
            case 1:
                return PermissionBroker.afterDisclosure((PermissionBroker) this.first, (PermissionBroker.Pending) this.second, (List) this.third, (Boolean) obj);
            default:
                return TelephonyApis.onConfirmCall((TelephonyApis) this.first, (String) this.second, (String) this.third, (Boolean) obj);
        }
    }

}
