package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function0;

public final class ContactsTask implements Function0 {
    public final int kind;
    public final ContactsCalendarApis apis;
    public final String name;

    /**
     * kind is taken as given; nothing checks its range.
     */
    public ContactsTask(ContactsCalendarApis apis, String name, int kind) {
        this.kind = kind;
        this.apis = apis;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 5 each have a case; 6 and every other value, negatives included, run
        // byNameTask6. name is forwarded unchanged.
        switch (this.kind) {
            case 0:
                return ContactsCalendarApis.byNameTask0(this.apis, this.name);
            case 1:
                return ContactsCalendarApis.byNameTask1(this.apis, this.name);
            case 2:
                return ContactsCalendarApis.byNameTask2(this.apis, this.name);
            case 3:
                return ContactsCalendarApis.byNameTask3(this.apis, this.name);
            case 4:
                return ContactsCalendarApis.byNameTask4(this.apis, this.name);
            case 5:
                return ContactsCalendarApis.byNameTask5(this.apis, this.name);
            default:
                return ContactsCalendarApis.byNameTask6(this.apis, this.name);
        }
    }
}
