package com.lorradex.schoolschedule

import javax.crypto.Cipher

class BiometricCryptoCallback(
  val ref: kotlin.jvm.internal.n_2,
  val self: BiometricApis,
  val callback: kotlin.jvm.functions.Function3,
) : kotlin.jvm.functions.Function3 {
    /**
     * The three results are cast to two strings and a Cipher. A mismatch throws
     * ClassCastException.
     */
    override fun d(first: Any?, second: Any?, cipher: Any?): Any? = BiometricApis.onPromptResult(ref, self, callback, first as String, second as String, cipher as Cipher)
  }
