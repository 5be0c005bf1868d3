package com.lorradex.schoolschedule;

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
public final class NewApiWrappers {
    public static void B() {
    }

    /**
     * The mode is written as given, with no range check.
     */
    public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }

    public static void setCutoutModeAlways(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }

    public static void setCutoutModeShortEdges(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public static BiometricPrompt.Builder newBiometricPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static void setDescription(BiometricPrompt.Builder builder, String description) {
        builder.setDescription(description);
    }

    public static void setSubtitle(BiometricPrompt.Builder builder, String subtitle) {
        builder.setSubtitle(subtitle);
    }

    public static void setNegativeButton(BiometricPrompt.Builder builder, String text, Executor executor, android.content.DialogInterface.OnClickListener clickListener) {
        builder.setNegativeButton(text, executor, clickListener);
    }

    public static void q() {
    }

    /**
     * The cipher is wrapped as passed and must already be initialised by the caller.
     */
    public static BiometricPrompt.CryptoObject newCryptoObject(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    public static PrecomputedText.Params.Builder newPrecomputedTextParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static void buildPrecomputedTextParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
