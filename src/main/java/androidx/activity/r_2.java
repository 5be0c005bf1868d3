package androidx.activity;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.WindowManager;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

/**
 * Static wrappers over platform members that exist only on newer API levels. Callers must check
 * the level before calling.
 */
public final class r_2 {
    public static void B() {
    }

    /**
     * The mode is written as given, with no range check.
     */
    public static void x(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }

    public static void D(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = 3;
    }

    public static void w(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = 1;
    }

    public static BiometricPrompt.Builder d(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static void C(BiometricPrompt.Builder builder, String description) {
        builder.setDescription(description);
    }

    public static void r(BiometricPrompt.Builder builder, String subtitle) {
        builder.setSubtitle(subtitle);
    }

    public static void s(BiometricPrompt.Builder builder, String text, Executor executor, android.content.DialogInterface.OnClickListener clickListener) {
        builder.setNegativeButton(text, executor, clickListener);
    }

    public static void q() {
    }

    /**
     * The cipher is wrapped as passed and must already be initialised by the caller.
     */
    public static BiometricPrompt.CryptoObject g(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    public static PrecomputedText.Params.Builder l(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static void v(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
