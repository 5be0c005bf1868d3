package com.lorradex.schoolschedule

import javax.crypto.Cipher
import kotlin.jvm.internal.Ref

internal class BiometricCryptoCallback(
  val ref: Ref.BooleanRef,
  val self: BiometricApis,
  val callback: (String, String, Cipher?) -> Unit,
) : (String, String, Cipher?) -> Unit {
    /**
     * The three results are two strings and a Cipher, which is null for every result but a
     * successful crypto prompt.
     */
    override fun invoke(first: String, second: String, cipher: Cipher?) = self.onPromptResult(ref, callback, first, second, cipher)
  }
