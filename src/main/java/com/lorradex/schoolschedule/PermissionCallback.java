/*
 * Receives a permission result map from PermissionBroker and forwards it, with the stored values,
 * to one of three handlers: a dispatcher taking three Function0 callbacks, a contacts-and-calendar
 * handler, or a call-permission handler on TelephonyApis. The general constructor takes the kind,
 * while the String-first constructor fixes kind 1.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import java.util.Map;

public final class PermissionCallback implements PermissionBroker.Callback {

    public final Object first;
    public final Object second;
    public final Object third;

    public final int kind;

    public PermissionCallback(Object obj, Object obj2, Object obj3, int kind) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public void onResult(Map map) {
        switch (this.kind) {
            case 0:
                AndroidAPI.dispatchPermissionResult((Function0) this.first, (Function0) this.second, (Function0) this.third, map);
                return;
            case 1:
                // Kind 1 reads second as the String and first as the Function0, matching the dedicated
                // constructor.
                ContactsCalendarApis.onPermissionResult((String) this.second, (Function0) this.first, (Function1) this.third, map);
                return;
            default:
                TelephonyApis.onCallPermissionResult((TelephonyApis) this.first, (String) this.second, (String) this.third, map);
                return;
        }
    }

    /**
     * Arguments arrive as String, mapper, producer but are stored in second, third and first, so
     * the producer becomes the Function0 and the mapper the Function1 in onPermissionResult.
     */
    public PermissionCallback(String str, Function1 mapper, Function0 producer) {
        this.kind = 1;
        this.second = str;
        this.first = producer;
        this.third = mapper;
    }

}
