/*
 * Carries the alias, callbackId and data of a pending biometric load or store until a cipher
 * callback fires. It then hands them, together with the callback's three values, to the matching
 * BiometricApis finish method.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function3;
import javax.crypto.Cipher;

// Receives the cipher once authentication succeeds; kind 0 carries an entry, kind 1 raw bytes.
public final class BiometricCipherStep implements Function3 {
    public final int kind;
    public final BiometricApis apis;
    public final String alias;
    public final String callbackId;
    /**
     * Either a BiometricApis.Entry or a byte array; invoke casts it by kind.
     */
    public final Object data;

    public BiometricCipherStep(BiometricApis apis, String alias, String callbackId, BiometricApis.Entry data) {
        this.kind = 0;
        this.apis = apis;
        this.alias = alias;
        this.callbackId = callbackId;
        this.data = data;
    }

    public BiometricCipherStep(BiometricApis apis, String alias, byte[] data, String callbackId) {
        this.kind = 1;
        this.apis = apis;
        this.alias = alias;
        this.data = data;
        this.callbackId = callbackId;
    }

    /**
     * The three callback values are cast to String, String and Cipher in that order; a null passes
     * each cast, and a value of another type throws ClassCastException.
     */
    @Override
    public final Object invoke(Object error, Object message, Object cipher) {
        switch (this.kind) {
            case 0:
                this.apis.finishBiometricLoad(this.alias, this.callbackId, (BiometricApis.Entry) this.data, (String) error, (String) message, (Cipher) cipher);
                return kotlin.Unit.INSTANCE;
            default:
                // Here the stored bytes come before callbackId, the reverse of the kind 0 call.
                this.apis.finishBiometricStore(this.alias, (byte[]) this.data, this.callbackId, (String) error, (String) message, (Cipher) cipher);
                return kotlin.Unit.INSTANCE;
        }
    }
}
