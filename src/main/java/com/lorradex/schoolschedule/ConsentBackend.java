package com.lorradex.schoolschedule;

import p3.l_2;

/**
 * Failures reach callers as strings through onError. onSuccess in update takes no value.
 */
public interface ConsentBackend {
    boolean getCanRequestAds();

    String getConsentStatus();

    String getPrivacyOptionsStatus();

    void reset();

    void requiredForm(l_2<? super String, d3.k_2> onError);

    void privacyForm(l_2<? super String, d3.k_2> onError);

    void update(p3.a_2<d3.k_2> onSuccess, l_2<? super String, d3.k_2> onError);
}
