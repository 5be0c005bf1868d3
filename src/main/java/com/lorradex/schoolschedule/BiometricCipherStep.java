package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function3;
import javax.crypto.Cipher;

// Receives the cipher once authentication succeeds; kind 0 carries an entry, kind 1 raw bytes.
public final class BiometricCipherStep implements Function3 {
    public final int kind;
    public final BiometricApis apis;
    public final String path;
    public final String name;
    public final Object data;

    public BiometricCipherStep(BiometricApis apis, String path, String name, BiometricApis.Entry data) {
        this.kind = 0;
        this.apis = apis;
        this.path = path;
        this.name = name;
        this.data = data;
    }

    public BiometricCipherStep(BiometricApis apis, String path, byte[] data, String name) {
        this.kind = 1;
        this.apis = apis;
        this.path = path;
        this.data = data;
        this.name = name;
    }

    /**
     * The first two arguments must be Strings and the third a Cipher; they are passed on in that
     * order after the stored values.
     */
    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.kind) {
            case 0:
                this.apis.finishBiometricLoad(this.path, this.name, (BiometricApis.Entry) this.data, (String) obj, (String) obj2, (Cipher) obj3);
                return kotlin.Unit.INSTANCE;
            default:
                // Here the stored bytes come before name, the reverse of the kind 0 call.
                this.apis.finishBiometricStore(this.path, (byte[]) this.data, this.name, (String) obj, (String) obj2, (Cipher) obj3);
                return kotlin.Unit.INSTANCE;
        }
    }
}
