/*
 * Declares the ad consent operations: whether ads may be requested, the consent and privacy option
 * statuses, reset, the required and privacy forms, and an update with success and error callbacks.
 */
package com.lorradex.schoolschedule;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface ConsentBackend {
    boolean getCanRequestAds();

    String getConsentStatus();

    String getPrivacyOptionsStatus();

    void reset();

    void requiredForm(Function1<? super String, Unit> onError);

    void privacyForm(Function1<? super String, Unit> onError);

    void update(Function0<Unit> onSuccess, Function1<? super String, Unit> onError);
}
