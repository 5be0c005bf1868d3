package com.lorradex.schoolschedule;

import java.util.Map;

import p3.a_2;
import p3.l_2;

/**
 * kind decides how the three slots are cast when the permission map arrives.
 */
public final class PermissionCallback implements PermissionBroker.Callback {

    public final Object first;
    public final Object second;
    public final Object third;

    public final int kind;

    public PermissionCallback(Object obj, Object obj2, Object obj3, int i6) {
        this.kind = i6;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public void onResult(Map map) {
        int i6 = this.kind;
        switch (i6) {
            case 0:
                AndroidAPI.dispatchPermissionResult((a_2) this.first, (a_2) this.second, (a_2) this.third, map);
                return;
            case 1:
                // Kind 1 reads second as the String and first as the a_2, matching the dedicated
                // constructor.
                ContactsCalendarApis.onPermissionResult((String) this.second, (a_2) this.first, (l_2) this.third, map);
                return;
            default:
                TelephonyApis.onCallPermissionResult((TelephonyApis) this.first, (String) this.second, (String) this.third, map);
                return;
        }
    }

    /**
     * Parameters come as string, mapper, producer, but producer is stored in first and mapper in
     * third.
     */
    public PermissionCallback(String str, l_2 mapper, a_2 producer) {
        this.kind = 1;
        this.second = str;
        this.first = producer;
        this.third = mapper;
    }

}
