package com.lorradex.schoolschedule

import javax.crypto.Cipher
import kotlin.jvm.internal.Ref

internal class BiometricCryptoCallback(
  val finished: Ref.BooleanRef,
  val apis: BiometricApis,
  val callback: (String, String, Cipher?) -> Unit,
) : (String, String, Cipher?) -> Unit {
    /**
     * The three results are two strings and a Cipher, which is null for every result but a
     * successful crypto prompt.
     */
    override fun invoke(error: String, message: String, cipher: Cipher?) = apis.onPromptResult(finished, callback, error, message, cipher)
  }
