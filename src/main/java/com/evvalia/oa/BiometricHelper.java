/*
 * Wraps the AndroidX biometric checks and the system prompt, for weak-class biometrics only. Every
 * status method asks BiometricManager about the same AUTH class that the prompt allows, so what
 * they report matches what authenticate can do. openEnrollSettings opens the settings screen where
 * a missing enrolment can be added.
 */
package com.evvalia.oa;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/** 指纹（生物识别）可用性检查与验证弹窗。 */
public final class BiometricHelper {
    /**
     * Device credentials such as a PIN are not allowed, which is why the prompt must carry a
     * negative button.
     */
    private static final int AUTH = BiometricManager.Authenticators.BIOMETRIC_WEAK;

    /**
     * Callbacks run on the main thread because the prompt is given the activity's main executor.
     */
    public interface Callback {
        void onSuccess();

        void onError(String msg);

        /** The user closed the prompt or pressed its cancel button. */
        default void onCancel() {
        }
    }

    private BiometricHelper() {
    }

    /**
     * The raw BiometricManager code, BIOMETRIC_SUCCESS or one of the BIOMETRIC_ERROR_* values.
     */
    public static int statusCode(Context context) {
        return BiometricManager.from(context).canAuthenticate(AUTH);
    }

    public static boolean canAuthenticate(Context context) {
        return statusCode(context) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Also true when the hardware is present but busy, or when no finger is enrolled; only
     * NO_HARDWARE and UNSUPPORTED count as absent.
     */
    public static boolean hasHardware(Context context) {
        int code = statusCode(context);
        return code != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                && code != BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED;
    }

    /**
     * BIOMETRIC_SUCCESS and any unknown code fall to the default text, so this is meant for when
     * canAuthenticate is false.
     */
    public static String unavailableReason(Context context) {
        switch (statusCode(context)) {
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                return "本机不支持指纹";
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                return "指纹硬件暂不可用";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return "请先在系统设置中录入指纹";
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                return "需要系统安全更新后才能使用指纹";
            default:
                return "当前设备无法使用指纹";
        }
    }

    /** Opens the system screen where a fingerprint is enrolled, or the security settings. */
    public static void openEnrollSettings(FragmentActivity activity) {
        Intent intent;
        // From API 30 the enrol screen is told which authenticators are allowed, so it enrols the
        // class AUTH checks; API 28 and 29 get the fingerprint enrol screen; older devices get the
        // security settings only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
            intent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, AUTH);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent = new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
        } else {
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }
        // If the device has no such screen, the security settings are tried; if that also fails,
        // nothing happens.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Shows the system prompt. A recognised finger gives onSuccess; closing the prompt gives
     * onCancel; other errors give onError with the system's message. A finger that does not match
     * only lets the prompt ask again, so it reports nothing.
     */
    public static void authenticate(FragmentActivity activity, String title, String subtitle, Callback cb) {
        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        cb.onSuccess();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        // User dismissal, the 取消 button and a system cancel all become onCancel;
                        // lockouts, timeouts and every other code go to onError with the system
                        // text.
                        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                || errorCode == BiometricPrompt.ERROR_CANCELED) {
                            cb.onCancel();
                        } else {
                            cb.onError(errString.toString());
                        }
                    }
                });
        // PromptInfo.Builder requires negative text when only biometrics are allowed, so the 取消
        // button cannot be left out here.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText("取消")
                .setAllowedAuthenticators(AUTH)
                .build();
        prompt.authenticate(info);
    }
}
