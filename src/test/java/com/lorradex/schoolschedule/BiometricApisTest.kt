/*
 * Tests BiometricApis by calling the bridge through AppHarness and reading each answer back as a
 * page event tagged with its callbackId. Prompt outcomes are driven with ShadowBiometricPrompt;
 * h.settle() then runs the main-looper work that sends the result script to the page. The
 * secure-store tests also inspect the app's SharedPreferences and the AndroidKeyStore directly, to
 * check what is kept at rest and when keys appear or vanish.
 */
package com.lorradex.schoolschedule

import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import com.lorradex.host.HostKeyStore
import java.security.KeyStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt

/** The biometric prompt and the secure store, called through the registered bridge. */
@RunWith(RobolectricTestRunner::class)
class BiometricApisTest {
    private lateinit var h: AppHarness

    @Before
    fun start() {
        // Installed before AppHarness is built, because building the harness already creates the
        // activity and its bridge.
        HostKeyStore.install()
        h = AppHarness().loadPage()
    }

    /**
     * List.last with a predicate throws NoSuchElementException when nothing matches, so a missing
     * answer fails the test right here; when a callbackId has several answers, the newest one is
     * taken.
     */
    private fun result(event: String, callbackId: String) = h.events(event).last { it.getString("callbackId") == callbackId }

    @Test
    fun promptAnswersEachCallOnce() {
        // biometricStatus returns its JSON as the call's value, not as an event.
        assertEquals("available", JSONObject(h.call { biometricStatus() }).getString("status"))

        h.call { biometricAuthenticate("{\"title\":\"Unlock the timetable\"}", "a1") }
        // A second prompt while one is open is refused; the open one keeps its callback.
        h.call { biometricAuthenticate("{\"title\":\"Again\"}", "a2") }
        // The refusal for a2 is already delivered when call returns, while a1's prompt is still
        // open.
        assertEquals("busy", result("biometricResult", "a2").getString("error"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        h.settle()
        assertTrue(result("biometricResult", "a1").getBoolean("success"))

        h.call { biometricAuthenticate("{\"title\":\"Unlock\",\"negativeText\":\"Later\"}", "a3") }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many tries")
        h.settle()
        val locked = result("biometricResult", "a3")
        assertEquals("lockout", locked.getString("error"))
        assertEquals("Too many tries", locked.getString("message"))
        // The lockout error reaches the a3 callback exactly once.
        assertEquals(1, h.events("biometricResult").count { it.getString("callbackId") == "a3" })

        // Options must be a JSON object with a title of 1 to 100 characters.
        for ((options, id) in listOf("[1]" to "b1", "{}" to "b2", "{\"title\":\"${"x".repeat(101)}\"}" to "b3")) {
            h.call { biometricAuthenticate(options, id) }
            // Passing the options string as the assertion message names the failing case: an array
            // instead of an object, a missing title, and a 101-character title.
            assertEquals(options, "invalid_argument", result("biometricResult", id).getString("error"))
        }
    }

    @Test
    fun secureStoreKeepsOnlyCiphertextAndReadsItBack() {
        // The é makes this check a non-ASCII round trip as well as an ASCII one.
        h.call { secureStore("token", "s3cr3t é", null, "s1") }
        assertTrue(result("secureStoreResult", "s1").getBoolean("success"))
        val stored = h.activity.getSharedPreferences(BiometricApis.STORE_PREFS, Context.MODE_PRIVATE).getString("token", null)
        assertNotNull(stored)
        // The stored preference under the alias must not contain the plaintext, only its encrypted
        // form.
        assertFalse(stored!!.contains("s3cr3t"))
        assertTrue(keyStore().containsAlias(BiometricApis.ALIAS_PREFIX + "token"))

        h.call { secureLoad("token", null, "l1") }
        assertEquals("s3cr3t é", result("secureLoadResult", "l1").getString("value"))

        // secureDelete answers synchronously with an error code. The empty string means success,
        // as "invalid_argument" at the next test shows for a rejected alias.
        assertEquals("", h.call { secureDelete("token") })
        assertFalse(keyStore().containsAlias(BiometricApis.ALIAS_PREFIX + "token"))
        h.call { secureLoad("token", null, "l2") }
        assertEquals("not_found", result("secureLoadResult", "l2").getString("error"))
    }

    @Test
    fun secureStoreRulesAndLostKeys() {
        assertEquals("invalid_argument", h.call { secureDelete("../prefs") })
        h.call { secureStore("bad/alias", "v", null, "s1") }
        assertEquals("invalid_argument", result("secureStoreResult", "s1").getString("error"))
        // The limit is 64 KiB of UTF-8: 32,768 two-byte characters fit, one more does not.
        h.call { secureStore("big", "é".repeat(32_768), null, "s2") }
        assertTrue(result("secureStoreResult", "s2").getBoolean("success"))
        // 32,769 × 2 = 65,538 bytes, two over the 65,536 limit.
        h.call { secureStore("big", "é".repeat(32_769), null, "s3") }
        assertEquals("too_large", result("secureStoreResult", "s3").getString("error"))
        // The failed s3 and s4 stores leave the s2 value in place. The key_invalidated answer
        // below depends on a value still being stored.
        h.call { secureStore("big", "v", "not json", "s4") }
        assertEquals("invalid_argument", result("secureStoreResult", "s4").getString("error"))

        // A value whose key is gone can never be read again: it is dropped as key_invalidated.
        keyStore().deleteEntry(BiometricApis.ALIAS_PREFIX + "big")
        h.call { secureLoad("big", null, "l1") }
        assertEquals("key_invalidated", result("secureLoadResult", "l1").getString("error"))
        // The first load dropped the unreadable value, so the second load finds nothing.
        h.call { secureLoad("big", null, "l2") }
        assertEquals("not_found", result("secureLoadResult", "l2").getString("error"))
    }

    @Test
    fun biometricBoundValuesAskThePromptFirst() {
        // A store without options finishes at once, with no prompt.
        h.call { secureStore("pin", "0000", null, "s0") }
        assertTrue(result("secureStoreResult", "s0").getBoolean("success"))
        // Storing over it replaces its key before the prompt, so a cancelled store leaves no value.
        h.call { secureStore("pin", "1234", "{\"requireBiometric\":true,\"title\":\"Protect your PIN\"}", "s1") }
        // The key is made before the prompt, whose CryptoObject carries the cipher to unlock.
        assertTrue(keyStore().containsAlias(BiometricApis.ALIAS_PREFIX + "pin"))
        // While the s1 prompt is open, another store is refused and s1 keeps its callback.
        h.call { secureStore("pin", "5678", null, "s2") }
        assertEquals("busy", result("secureStoreResult", "s2").getString("error"))
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "")
        h.settle()
        assertEquals("cancelled", result("secureStoreResult", "s1").getString("error"))
        h.call { secureLoad("pin", null, "l1") }
        // Neither "0000" nor "1234" can be read back after the cancellation.
        assertEquals("not_found", result("secureLoadResult", "l1").getString("error"))
    }

    /**
     * The key store must be loaded before containsAlias or deleteEntry can be called on it.
     */
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
}
