/*
 * Stand-in for Google's sign-in service (the Identity authorization API): no Google server is
 * reached; grants and tokens live in the app's process (see AuthorizationClient).
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class AuthorizationResult {
  private final String accessToken;
  private final GoogleSignInAccount account;
  private final PendingIntent consent;

  AuthorizationResult(String accessToken, GoogleSignInAccount account, PendingIntent consent) {
    this.accessToken = accessToken;
    this.account = account;
    this.consent = consent;
  }

  public boolean hasResolution() {
    return consent != null;
  }

  public PendingIntent getPendingIntent() {
    return consent;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public GoogleSignInAccount toGoogleSignInAccount() {
    return account;
  }
}
