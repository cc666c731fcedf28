/*
 * Stand-in for the phone's fingerprint sensor: a shadow of the platform's BiometricPrompt that
 * keeps the CryptoObject, executor and callback it was given, and answers a touch with that
 * same CryptoObject, or answers with an error code. (Robolectric's own answers success without
 * the CryptoObject.)
 */
package com.evdetia.personalvault;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.concurrent.Executor;

@Implements(BiometricPrompt.class)
public class FingerprintSensor {
  private static BiometricPrompt.CryptoObject crypto;
  private static Executor executor;
  private static BiometricPrompt.AuthenticationCallback callback;

  @Implementation
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
      Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    FingerprintSensor.crypto = crypto;
    FingerprintSensor.executor = executor;
    FingerprintSensor.callback = callback;
  }

  @Resetter
  public static void reset() {
    callback = null;
  }

  /** A finger that the phone knows touches the sensor; false when no prompt is showing. */
  static boolean touch() {
    BiometricPrompt.AuthenticationCallback shown = take();
    if (shown == null) return false;
    BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
        crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
    executor.execute(() -> shown.onAuthenticationSucceeded(result));
    return true;
  }

  /** The prompt ends with an error, such as 10 (user cancel), 13 (negative button), 7 (lockout). */
  static boolean fail(int code) {
    BiometricPrompt.AuthenticationCallback shown = take();
    if (shown == null) return false;
    executor.execute(() -> shown.onAuthenticationError(code, "Error " + code));
    return true;
  }

  private static BiometricPrompt.AuthenticationCallback take() {
    BiometricPrompt.AuthenticationCallback shown = callback;
    callback = null;
    return shown;
  }
}
