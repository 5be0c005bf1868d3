/*
 * Exposes biometric prompts and Keystore-encrypted string storage to a script bridge, and each
 * request is answered by calling emit with an event object keyed by callbackId. Public entry
 * points check names and parse options on the calling thread, then hand the work to runOnUi. The
 * UI-side methods check promptOpen and readiness, and build AES/GCM ciphers from AndroidKeyStore
 * keys. They then either finish at once or go through prompt, whose single report is routed to
 * finishBiometricStore or finishBiometricLoad. The shared state is promptOpen, activeSignal and
 * closed, one private preference file of JSON records, and Keystore aliases formed as ALIAS_PREFIX
 * plus the stored name.
 */
package com.lorradex.schoolschedule

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64
import android.util.Log

import java.nio.charset.StandardCharsets
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * JavaScript APIs for a one-shot `BiometricPrompt` and for strings encrypted with AES/GCM keys in the
 * `AndroidKeyStore`, optionally bound to a strong-biometric unlock.
 *
 * - Only IV and ciphertext are written to `SharedPreferences`. A value stored with `requireBiometric` uses a key that
 *   requires user authentication, and its cipher is unlocked through the prompt's `CryptoObject`.
 * - Entries whose key was invalidated (`KeyPermanentlyInvalidatedException`) are dropped and reported as
 *   `key_invalidated`.
 * - While a prompt is open, further prompts and secure-store calls complete with `busy`.
 * - Each prompt reports exactly one result, and none after [onDestroy].
 */
internal class BiometricApis(
    private val activity: WebViewActivity,
    private val emit: (String, JSONObject) -> Unit,
    private val runOnUi: (() -> Unit) -> Unit,
) {

    /**
     * Decoded form of one stored record: the bio flag, the GCM IV and the ciphertext with its
     * appended tag. readEntry builds it and loadEntry consumes it.
     */
    class Entry(
        val biometric: Boolean,
        val iv: ByteArray,
        val ciphertext: ByteArray,
    )

    // Prompt state: `promptOpen` rejects a second prompt, `closed` suppresses results after teardown.
    private var closed = false
    /**
     * Set by prompt before the prompt is built and cleared only in onPromptResult, so every way
     * out of a prompt must go through that report for later calls to stop getting busy.
     */
    private var promptOpen = false
    /**
     * The open prompt's signal, kept so onDestroy can cancel it; it is cleared together with
     * promptOpen.
     */
    private var activeSignal: CancellationSignal? = null

    /** Cancels any open prompt and drops results that arrive afterwards. */
    fun onDestroy() {
        // Set before cancelling, so any result that the cancellation or a late callback produces
        // is dropped in onPromptResult.
        closed = true
        activeSignal?.cancel()
        activeSignal = null
    }

    /** Delete one previously stored value and its Keystore wrapping key. Biometric presence is not required to delete. */
    fun secureDelete(alias: String?): String {
        // The same name rule as store and load: 1 to 64 letters, digits, underscores, dots or
        // hyphens. For example, "token.v2" passes, while "a/b" or a 65-character name fails.
        if (alias == null || !KEY_NAME.matches(alias)) {
            return "invalid_argument"
        }
        return try {
            // commit is synchronous and its boolean alone decides success. Removing a name that is
            // not stored still commits successfully, so deleting twice returns an empty string
            // both times.
            val cleared = prefs().edit().remove(alias).commit()
            val store = keyStore()
            // The Keystore key lives under the prefixed alias, while the preference record uses
            // the bare name.
            val wrapperAlias = ALIAS_PREFIX + alias
            if (store.containsAlias(wrapperAlias)) {
                store.deleteEntry(wrapperAlias)
            }
            // A Keystore deletion error does not reach this line; it lands in the catch as
            // delete_failed.
            if (cleared) "" else "delete_failed"
        } catch (failure: Exception) {
            Log.w(TAG, "secure delete failed", failure)
            "delete_failed"
        }
    }

    fun status(): JSONObject {
        // These defaults are returned unchanged below API 28, and error stays empty unless a check
        // below fails.
        val result = JSONObject().put("status", "unsupported").put("strong", false).put("deviceCredential", false).put("error", "")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return result
        }
        // The biometric APIs are not touched unless the permission is declared in the manifest.
        if (!activity.permissionBroker.isDeclared(USE_BIOMETRIC)) {
            return result.put("error", "not_declared")
        }
        return try {
            probe(result)
        } catch (failure: Exception) {
            Log.w(TAG, "biometric status failed", failure)
            result.put("error", "failed")
        }
    }

    /** Map `BiometricManager.canAuthenticate` into the documented availability statuses. */
    private fun probe(result: JSONObject): JSONObject {
        // isDeviceSecure reflects a PIN, pattern or password; a missing KeyguardManager counts as
        // no credential.
        val keyguard = activity.getSystemService(KeyguardManager::class.java)
        val credential = keyguard?.isDeviceSecure == true
        // API 28 has no BiometricManager, so availability is inferred from the fingerprint feature
        // plus a secure lock screen. For example, fingerprint hardware with no PIN reports
        // not_enrolled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val hasHardware = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
            result.put("deviceCredential", credential)
            return result.put("status", when { !hasHardware -> "no_hardware"; !credential -> "not_enrolled"; else -> "available" })
        }
        val manager = activity.getSystemService(BiometricManager::class.java)
        var strong = false
        var deviceCred = credential
        val code: Int
        // API 30 can ask per authenticator class. Strong is checked first and weak only when
        // strong fails, so a device with only weak biometrics reports available with strong false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            strong = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
            code = if (strong) BiometricManager.BIOMETRIC_SUCCESS else manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            deviceCred = manager.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
        } else {
            // API 29 has only the parameterless check, so strong stays false there, and
            // deviceCredential keeps the keyguard result.
            @Suppress("DEPRECATION")
            code = manager.canAuthenticate()
        }
        result.put("strong", strong).put("deviceCredential", deviceCred)
        // Any other code, such as hardware being temporarily unavailable, falls into unsupported.
        return result.put("status", when (code) {
            BiometricManager.BIOMETRIC_SUCCESS -> "available"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "not_enrolled"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no_hardware"
            else -> "unsupported"
        })
    }

    // --- Biometric prompt. --------------------------------------------------------------------------------------------

    fun authenticate(options: String?, callbackId: String) {
        // Null or blank options parse to an empty object, so only the title check then fails.
        val parsed = parse(options)
        if (parsed == null) {
            emitBiometric(callbackId, "invalid_argument", "options must be a JSON object")
            return
        }
        val title = parsed.optString("title").trim()
        // The title is rejected rather than cut when it is too long; the other texts below are
        // silently truncated.
        if (title.isEmpty() || title.length > 100) {
            emitBiometric(callbackId, "invalid_argument", "title is required, at most 100 characters")
            return
        }
        val subtitle = parsed.optString("subtitle").trim().take(200)
        val description = parsed.optString("description").trim().take(500)
        val negative = parsed.optString("negativeText").trim().take(60)
        val strong = parsed.optBoolean("strong", false)
        // The device-credential fallback is honoured only from API 29; on 28 the flag is forced to
        // false.
        val deviceCredential = parsed.optBoolean("allowDeviceCredential", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        // Validation happens on the calling thread, while the readiness check and the prompt run
        // through runOnUi.
        runOnUi { startAuthenticate(title, subtitle, description, negative, strong, deviceCredential, callbackId) }
    }

    /** Empty when a prompt can be shown, else the error code. [strong] requires strong biometrics on API 30+;
     *  [deviceCredential] accepts an available device credential when biometrics are not available. */
    private fun readiness(strong: Boolean, deviceCredential: Boolean): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return "unsupported"
        }
        if (!activity.permissionBroker.isDeclared(USE_BIOMETRIC)) {
            return "not_declared"
        }
        // status() sets error only for not_declared or a thrown probe, and that error is returned
        // unchanged.
        val status = status()
        val error = status.optString("error")
        if (error.isNotEmpty()) {
            return error
        }
        val platformStatus = status.optString("status")
        if (platformStatus == "available") {
            // With biometrics available, a strong request still fails as unsupported on API 30+
            // when only weak biometrics qualify. On 29 strength cannot be told apart, so the
            // request passes.
            return if (strong && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !status.optBoolean("strong")) "unsupported" else ""
        }
        // Biometrics are not available here. For example, not_enrolled with deviceCredential
        // requested and a PIN set gives an empty string, so the prompt falls back to the
        // credential; otherwise the platform status becomes the error.
        return if (deviceCredential && status.optBoolean("deviceCredential")) "" else platformStatus
    }

    private fun startAuthenticate(title: String, subtitle: String, description: String, negative: String, strong: Boolean, deviceCredential: Boolean, callbackId: String) {
        // Readiness is evaluated again at prompt time on the UI side, so any change since
        // authenticate was called is seen.
        val readiness = readiness(strong, deviceCredential)
        if (readiness.isNotEmpty()) {
            emitBiometric(callbackId, readiness, "")
            return
        }
        // An empty negative text falls back to the localized default; prompt uses it only when
        // device credential is not allowed.
        val negativeText = negative.ifEmpty { defaultNegative() }
        // No CryptoObject is passed, so the cipher slot of the result is ignored.
        prompt(title, subtitle, description, negativeText, strong, deviceCredential, null) { error, message, _ ->
            emitBiometric(callbackId, error, message)
        }
    }

    private fun emitBiometric(callbackId: String, error: String, message: String) {
        // success is derived from error alone, so every failure must carry a non-empty error and
        // every success an empty one.
        emit(EVENT_BIOMETRIC, JSONObject().put("callbackId", callbackId).put("success", error.isEmpty()).put("error", error).put("message", message))
    }

    // --- Encrypted strings. ---------------------------------------------------------------------------------------------

    fun secureStore(alias: String?, value: String?, options: String?, callbackId: String) {
        if (alias == null || !KEY_NAME.matches(alias)) {
            emitSecure(EVENT_STORE, callbackId, "invalid_argument")
            return
        }
        if (value == null) {
            emitSecure(EVENT_STORE, callbackId, "invalid_argument")
            return
        }
        // The 64 KiB cap applies to UTF-8 bytes, not characters. For example, 30,000 three-byte
        // characters make 90,000 bytes and are rejected as too_large.
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        if (bytes.size > MAX_SECURE_VALUE_BYTES) {
            emitSecure(EVENT_STORE, callbackId, "too_large")
            return
        }
        val parsed = parse(options)
        if (parsed == null) {
            emitSecure(EVENT_STORE, callbackId, "invalid_argument")
            return
        }
        val requireBiometric = parsed.optBoolean("requireBiometric", false)
        // titleOf keeps at most 100 trimmed characters and substitutes the default title when the
        // result is empty, unlike authenticate, which rejects an empty title.
        val title = titleOf(parsed)
        val subtitle = parsed.optString("subtitle").trim().take(200)
        // ApiInvocation receives every validated argument, including requireBiometric, and runOnUi
        // runs it as a parameterless function.
        runOnUi(ApiInvocation(requireBiometric, this, alias, bytes, title, subtitle, callbackId) as () -> Unit)
    }

    /** Store with a Keystore AES/GCM key that needs no user authentication, so reads do not prompt. */
    fun storePlain(alias: String, bytes: ByteArray, callbackId: String) {
        // Plain stores follow the same one-at-a-time rule as prompts and report busy while a
        // prompt is open.
        if (promptOpen) {
            emitSecure(EVENT_STORE, callbackId, "busy")
            return
        }
        var error = "key_invalidated"
        try {
            val wrapperAlias = ALIAS_PREFIX + alias
            // createKey deletes any existing key for the name first, so storing makes an earlier
            // value, biometric or not, undecryptable. saveEntry then overwrites that value.
            createKey(wrapperAlias, false)
            val cipher = encryptCipher(wrapperAlias)
            // The Keystore picks the IV when the cipher is initialized for encryption; it must be
            // read back and saved, because decryption needs it.
            val iv = cipher.iv
            val ciphertext = cipher.doFinal(bytes)
            // saveEntry throws when commit fails, and that failure is reported as write_failed
            // below.
            saveEntry(alias, false, iv, ciphertext)
            error = ""
        } catch (failure: KeyPermanentlyInvalidatedException) {
            error = "key_invalidated"
        } catch (failure: Exception) {
            Log.w(TAG, "secure store failed", failure)
            error = "write_failed"
        }
        emitSecure(EVENT_STORE, callbackId, error)
    }

    /** Store with a fresh key that requires a strong-biometric unlock; the cipher is unlocked through the prompt's
     *  `CryptoObject` before encrypting. */
    fun storeWithBiometric(alias: String, bytes: ByteArray, title: String, subtitle: String, callbackId: String) {
        if (promptOpen) {
            emitSecure(EVENT_STORE, callbackId, "busy")
            return
        }
        // The key is bound to biometrics only, so a device credential is not accepted here.
        val readiness = readiness(true, false)
        if (readiness.isNotEmpty()) {
            emitSecure(EVENT_STORE, callbackId, readiness)
            return
        }
        val wrapperAlias = ALIAS_PREFIX + alias
        val cipher: Cipher
        try {
            createKey(wrapperAlias, true)
            // The old key is gone, so the old value, which it can no longer decrypt, is dropped
            // now; a prompt that fails or never answers then leaves no unreadable entry.
            prefs().edit().remove(alias).commit()
            // The cipher is initialized for encryption now and unlocked later by the prompt, which
            // is asked for strong biometrics with no device credential to match the key.
            cipher = encryptCipher(wrapperAlias)
        } catch (failure: Exception) {
            Log.w(TAG, "secure store key failed", failure)
            // createKey, the preference removal and cipher initialization share this catch: an
            // invalidated key reports key_invalidated, and anything else reports write_failed.
            val error = if (failure is KeyPermanentlyInvalidatedException) "key_invalidated" else "write_failed"
            emitSecure(EVENT_STORE, callbackId, error)
            return
        }
        val subtitleText = subtitle
        // BiometricCipherStep is built with the name, the plain bytes and the callback id, and
        // serves as the prompt's result function.
        prompt(title, subtitleText, "", defaultNegative(), true, false, cipher, BiometricCipherStep(this, alias, bytes, callbackId) as (String, String, Cipher?) -> Unit)
    }

    /**
     * A non-empty prompt error passes straight through. A success that returns no cipher becomes
     * failed.
     */
    fun finishBiometricStore(alias: String, bytes: ByteArray, callbackId: String, error: String, message: String, authenticated: Cipher?) {
        var result = error
        if (result.isEmpty()) {
            if (authenticated == null) {
                result = "failed"
            } else {
                try {
                    val iv = authenticated.iv
                    // The unlocked cipher encrypts the bytes. Its IV was fixed at initialization
                    // before the prompt, so the IV read above matches this ciphertext.
                    val ciphertext = authenticated.doFinal(bytes)
                    saveEntry(alias, true, iv, ciphertext)
                    result = ""
                } catch (failure: UserNotAuthenticatedException) {
                    result = "auth_failed"
                } catch (failure: KeyPermanentlyInvalidatedException) {
                    result = "key_invalidated"
                } catch (failure: Exception) {
                    Log.w(TAG, "secure store write failed", failure)
                    result = "write_failed"
                }
            }
        }
        emitSecure(EVENT_STORE, callbackId, result)
    }

    /**
     * Only name and options checks run on the calling thread; preference, Keystore and prompt work
     * runs through runOnUi.
     */
    fun secureLoad(alias: String?, options: String?, callbackId: String) {
        if (alias == null || !KEY_NAME.matches(alias)) {
            emitLoad(callbackId, "", "invalid_argument")
            return
        }
        val parsed = parse(options)
        if (parsed == null) {
            emitLoad(callbackId, "", "invalid_argument")
            return
        }
        val title = titleOf(parsed)
        val subtitle = parsed.optString("subtitle").trim().take(200)
        // ApiCallTask receives the validated arguments and runOnUi runs it as a parameterless
        // function.
        runOnUi(ApiCallTask(this, alias, title, subtitle, callbackId, 2) as () -> Unit)
    }

    /**
     * Each early exit emits exactly one secureLoadResult and returns; the prompt path emits from
     * finishBiometricLoad instead.
     */
    fun loadEntry(alias: String, title: String, subtitle: String, callbackId: String) {
        if (promptOpen) {
            emitLoad(callbackId, "", "busy")
            return
        }
        val store = prefs()
        val wrapperAlias = ALIAS_PREFIX + alias
        // The stored value is the JSON written by saveEntry, kept under the bare name.
        val stored = store.getString(alias, null)
        if (stored == null) {
            // A missing value is "not found"; the Keystore key is only looked up once an entry exists.
            emitLoad(callbackId, "", "not_found")
            return
        }
        // Corrupt JSON or bad Base64 gives read_failed and keeps the record, unlike an invalidated
        // key, which deletes it.
        val entry = readEntry(stored)
        if (entry == null) {
            emitLoad(callbackId, "", "read_failed")
            return
        }
        if (entry.biometric) {
            // Plain records skip readiness, so they load even on a device with no biometrics.
            val readiness = readiness(true, false)
            if (readiness.isNotEmpty()) {
                emitLoad(callbackId, "", readiness)
                return
            }
        }
        var cipher: Cipher? = null
        try {
            // A missing key returns null and an invalidated key throws; both cases end in the
            // key_invalidated branch below.
            cipher = decryptCipher(wrapperAlias, entry.iv)
        } catch (failure: KeyPermanentlyInvalidatedException) {
            cipher = null
        } catch (failure: Exception) {
            Log.w(TAG, "secure load failed", failure)
            emitLoad(callbackId, "", "read_failed")
            return
        }
        if (cipher == null) {
            // forget removes the record and any leftover key, so the next load reports not_found
            // instead of key_invalidated again.
            forget(alias)
            emitLoad(callbackId, "", "key_invalidated")
            return
        }
        if (!entry.biometric) {
            // Plain entry: the key needs no user authentication, so it decrypts without a prompt.
            finishLoad(alias, cipher, entry.ciphertext, callbackId)
            return
        }
        // Biometric entry: require a strong-biometric unlock, then decrypt inside the callback.
        val negative = defaultNegative()
        // The prompt unlocks the decrypt cipher, and BiometricCipherStep carries the parsed Entry
        // so the ciphertext is at hand when the result arrives.
        prompt(title, subtitle, "", negative, true, false, cipher, BiometricCipherStep(this, alias, callbackId, entry) as (String, String, Cipher?) -> Unit)
    }

    /**
     * Prompt errors such as cancelled or lockout are emitted as they are, and the record is kept
     * for a later try.
     */
    fun finishBiometricLoad(alias: String, callbackId: String, entry: Entry, error: String, message: String, authenticated: Cipher?) {
        if (error.isNotEmpty()) {
            emitLoad(callbackId, "", error)
            return
        }
        if (authenticated == null) {
            emitLoad(callbackId, "", "failed")
            return
        }
        finishLoad(alias, authenticated, entry.ciphertext, callbackId)
    }

    private fun finishLoad(alias: String, cipher: Cipher, ciphertext: ByteArray, callbackId: String) {
        try {
            // GCM verifies the tag inside doFinal, so altered ciphertext or a mismatched IV throws
            // here and is reported as read_failed.
            val plain = cipher.doFinal(ciphertext)
            emitLoad(callbackId, String(plain, StandardCharsets.UTF_8), "")
        } catch (failure: KeyPermanentlyInvalidatedException) {
            // An invalidation found only at decrypt time also drops the record and its key.
            forget(alias)
            emitLoad(callbackId, "", "key_invalidated")
        } catch (failure: UserNotAuthenticatedException) {
            emitLoad(callbackId, "", "auth_failed")
        } catch (failure: Exception) {
            Log.w(TAG, "secure load decrypt failed", failure)
            emitLoad(callbackId, "", "read_failed")
        }
    }

    /** Drop an entry and its Keystore wrapping key. */
    private fun forget(alias: String) {
        // Failures are logged and swallowed, because callers have already chosen the result they
        // emit.
        try {
            prefs().edit().remove(alias).commit()
            val store = keyStore()
            val wrapperAlias = ALIAS_PREFIX + alias
            if (store.containsAlias(wrapperAlias)) {
                store.deleteEntry(wrapperAlias)
            }
        } catch (failure: Exception) {
            Log.w(TAG, "forget failed", failure)
        }
    }

    private fun emitLoad(callbackId: String, value: String, error: String) {
        // value is empty on every failure, so callers must tell failure by success or error, not
        // by an empty value.
        emit(EVENT_LOAD, JSONObject().put("callbackId", callbackId).put("success", error.isEmpty()).put("value", value).put("error", error))
    }

    // --- Keystore-backed AES/GCM encrypted-string layer. ----------------------------------------------------------------

    /** (Re)generate an AES/GCM Keystore key for [alias]. When [requireBiometric] the key requires user authentication. */
    private fun createKey(alias: String, requireBiometric: Boolean) {
        // The old key under the alias is deleted first, so values encrypted with it can no longer
        // be decrypted.
        val store = keyStore()
        if (store.containsAlias(alias)) {
            store.deleteEntry(alias)
        }
        // The cipher string CIPHER must match this GCM block mode and no-padding setting, or
        // cipher initialization fails.
        val specBuilder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
        if (requireBiometric) {
            specBuilder.setUserAuthenticationRequired(true)
            // Below API 30 the validity of -1 likewise demands authentication for each use of the
            // key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Authentication for every use of the key.
                specBuilder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
            } else {
                @Suppress("DEPRECATION")
                specBuilder.setUserAuthenticationValidityDurationSeconds(-1)
            }
        }
        // Generation happens inside the AndroidKeyStore provider, and the key is kept there under
        // the alias.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
        generator.init(specBuilder.build())
        generator.generateKey()
    }

    private fun keyStore(): KeyStore {
        val store = KeyStore.getInstance(KEY_STORE)
        // load(null) must run before an AndroidKeyStore instance can be queried; each call loads a
        // fresh instance.
        store.load(null)
        return store
    }

    private fun keyOf(alias: String): SecretKey? {
        val key = keyStore().getKey(alias, null)
        // A non-secret entry under the alias yields null instead of a cast failure.
        return key as? SecretKey
    }

    /** A cipher initialized to encrypt with the Keystore key for [alias] (after the key exists). */
    private fun encryptCipher(alias: String): Cipher {
        // Called only after createKey. A missing key here surfaces as write_failed through the
        // callers' catch blocks.
        val key = keyOf(alias) ?: throw IllegalStateException("secure key missing after creation")
        val cipher = Cipher.getInstance(CIPHER)
        // No IV is passed; the Keystore generates one, and callers read it from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher
    }

    /** A cipher initialized to decrypt [iv]+ciphertext with the Keystore key for [alias], or null if the key is gone. */
    private fun decryptCipher(alias: String, iv: ByteArray): Cipher? {
        val key = keyOf(alias) ?: return null
        val cipher = Cipher.getInstance(CIPHER)
        // The tag length and IV must match those used at encryption time; the IV comes from the
        // stored record.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher
    }

    // --- SharedPreferences entry storage (ciphertext only). -------------------------------------------------------------

    private fun prefs() = activity.getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE)

    private fun saveEntry(alias: String, biometric: Boolean, iv: ByteArray, ciphertext: ByteArray) {
        // Record layout: v is 1, bio flags a biometric key, and iv and ct are Base64 without line
        // breaks. readEntry reads only bio, iv and ct.
        val entry = JSONObject().put("v", 1).put("bio", biometric)
            .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            .put("ct", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        // commit is used rather than apply, so a failed disk write throws here and callers can
        // report write_failed.
        if (!prefs().edit().putString(alias, entry.toString()).commit()) {
            throw IllegalStateException("secure prefs write failed")
        }
    }

    private fun readEntry(text: String): Entry? {
        return try {
            val entry = JSONObject(text)
            // A missing bio flag reads as false, so such a record is decrypted without a prompt; a
            // missing iv or ct throws and the method returns null.
            Entry(
                entry.optBoolean("bio", false),
                Base64.decode(entry.getString("iv"), Base64.NO_WRAP),
                Base64.decode(entry.getString("ct"), Base64.NO_WRAP),
            )
        } catch (failure: Exception) {
            Log.w(TAG, "secure entry unreadable", failure)
            null
        }
    }

    // --- Shared internals. ----------------------------------------------------------------------------------------------

    private fun parse(options: String?): JSONObject? {
        return try {
            // Null or blank options mean no options, and any other text must be a JSON object. For
            // example, "[1]" or "x" returns null, and callers report invalid_argument.
            if (options.isNullOrBlank()) JSONObject() else JSONObject(options)
        } catch (failure: Exception) {
            null
        }
    }

    /** Show one `BiometricPrompt` and report its outcome exactly once to [cryptoCallback]. A [cryptoCipher] is passed
     *  to the prompt as its `CryptoObject`, and the unlocked cipher is handed back on success. */
    private fun prompt(title: String, subtitle: String, description: String, negative: String, strongAuth: Boolean, allowDeviceCredential: Boolean, cryptoCipher: Cipher?, cryptoCallback: (String, String, Cipher?) -> Unit) {
        // A second prompt is refused through the callback itself, so the caller still emits
        // exactly one result.
        if (promptOpen) {
            cryptoCallback("busy", "", null)
            return
        }
        // These early exits call cryptoCallback directly, because no prompt state has been set
        // yet.
        if (activity.isFinishing || activity.isDestroyed) {
            cryptoCallback("failed", "activity is closing", null)
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            cryptoCallback("unsupported", "", null)
            return
        }
        val signal = CancellationSignal()
        // Reports at most once, even when cancellation races the prompt's own callbacks.
        val finished = Ref.BooleanRef()
        // BiometricCryptoCallback wraps the flag, this object and cryptoCallback into the single
        // report function used by every path below.
        val finish: (String, String, Cipher?) -> Unit = BiometricCryptoCallback(finished, this, cryptoCallback)
        // State is set before building, so the catch below can still clear it through finish.
        promptOpen = true
        activeSignal = signal
        try {
            val builder = BiometricPrompt.Builder(activity).setTitle(title)
            if (subtitle.isNotEmpty()) {
                builder.setSubtitle(subtitle)
            }
            if (description.isNotEmpty()) {
                builder.setDescription(description)
            }
            // On API 30+ the allowed classes are explicit. For example, strongAuth with device
            // credential allowed gives BIOMETRIC_STRONG or DEVICE_CREDENTIAL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val authenticators = if (strongAuth) BiometricManager.Authenticators.BIOMETRIC_STRONG else BiometricManager.Authenticators.BIOMETRIC_WEAK
                val full = if (allowDeviceCredential) authenticators or BiometricManager.Authenticators.DEVICE_CREDENTIAL else authenticators
                builder.setAllowedAuthenticators(full)
            } else if (allowDeviceCredential) {
                @Suppress("DEPRECATION")
                builder.setDeviceCredentialAllowed(true)
            }
            // A negative button is set only without device credential, because the platform
            // rejects both together. Pressing it reports cancelled first and then cancels the
            // signal, and the finished flag drops the error that follows.
            if (!allowDeviceCredential) {
                builder.setNegativeButton(negative, activity.mainExecutor) { _, _ ->
                    finish("cancelled", "", null)
                    signal.cancel()
                }
            }
            // onAuthenticationFailed is not overridden, so a rejected single attempt leaves the
            // prompt open for a retry.
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    // Error codes become API strings, and the platform message is cut to 200
                    // characters.
                    finish(errorCodeOf(errorCode), (errString?.toString() ?: "").take(MAX_MESSAGE), null)
                }
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The cipher is null unless a CryptoObject was given; the store and load
                    // handlers turn a missing cipher into failed.
                    finish("", "", result.cryptoObject?.cipher)
                }
            }
            val prompt = builder.build()
            if (cryptoCipher != null) {
                prompt.authenticate(BiometricPrompt.CryptoObject(cryptoCipher), signal, activity.mainExecutor, callback)
            } else {
                prompt.authenticate(signal, activity.mainExecutor, callback)
            }
        } catch (failure: Exception) {
            Log.w(TAG, "biometric prompt failed", failure)
            // Any exception from building or starting the prompt is reported through finish, which
            // also clears promptOpen.
            finish("failed", (failure.message ?: "").take(MAX_MESSAGE), null)
        }
    }

    /**
     * The first call for a prompt clears the shared prompt state and forwards the result unless
     * onDestroy ran; later calls do nothing. For example, with the negative button followed by the
     * cancel error, the first call gives cancelled and the second is ignored.
     */
    fun onPromptResult(finished: Ref.BooleanRef, cryptoCallback: (String, String, Cipher?) -> Unit, error: String, message: String, cipher: Cipher?) {
        if (!finished.element) {
            finished.element = true
            promptOpen = false
            activeSignal = null
            if (!closed) {
                cryptoCallback(error, message, cipher)
            }
        }
    }

    /** Map `onAuthenticationError` codes onto the API's error strings. Negative-button is `cancelled`; unknown codes
     *  become `failed`. */
    fun errorCodeOf(code: Int): String = when (code) {
        BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT -> "timeout"
        BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
        ERROR_NEGATIVE_BUTTON -> "cancelled"
        BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT -> "lockout"
        BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT -> "lockout_permanent"
        // A missing biometric and a missing device credential both map to not_enrolled.
        BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS,
        BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL -> "not_enrolled"
        BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT -> "no_hardware"
        else -> "failed"
    }

    private fun defaultTitle(): String = ShellTexts.text(activity, R.string.biometric_default_title)

    private fun defaultNegative(): String = ShellTexts.text(activity, R.string.biometric_negative)

    private fun titleOf(parsed: JSONObject): String {
        val title = parsed.optString("title").trim().take(MAX_TITLE)
        // An empty title after trimming takes the localized default.
        return title.ifEmpty { defaultTitle() }
    }

    private fun emitSecure(event: String, callbackId: String, error: String) {
        // Store results carry only callbackId, success and error, with no value.
        emit(event, JSONObject().put("callbackId", callbackId).put("success", error.isEmpty()).put("error", error))
    }

    internal companion object {
        /**
         * The preference file that holds the JSON records, opened in private mode.
         */
        const val STORE_PREFS = "lorradex_secure_store"
        const val ALIAS_PREFIX = "lorradex_secure_"
        // Manifest permission literals.
        const val USE_BIOMETRIC = "android.permission.USE_BIOMETRIC"
        /**
         * 64 * 1024 = 65,536 bytes of UTF-8 plaintext.
         */
        const val MAX_SECURE_VALUE_BYTES = 64 * 1024

        private const val EVENT_BIOMETRIC = "biometricResult"
        private const val EVENT_STORE = "secureStoreResult"
        private const val EVENT_LOAD = "secureLoadResult"
        // Allowed storage key names.
        private val KEY_NAME = Regex("[A-Za-z0-9_.-]{1,64}")
        private const val KEY_STORE = "AndroidKeyStore"
        private const val CIPHER = "AES/GCM/NoPadding"
        /**
         * The GCM tag length in bits, used when decrypting.
         */
        private const val GCM_TAG_BITS = 128
        private const val MAX_TITLE = 100
        private const val MAX_SUBTITLE = 200
        private const val MAX_DESCRIPTION = 500
        private const val MAX_NEGATIVE = 60
        private const val MAX_MESSAGE = 200
        private const val TAG = "AndroidAPI"
        /**
         * errorCodeOf treats this code as cancelled, alongside the platform's cancel codes.
         */
        private const val ERROR_NEGATIVE_BUTTON = 13
    }
}
