/*
 * Stand-in for Google's sign-in service (the Identity authorization API): no Google server is
 * reached; grants and tokens live in the app's process (see AuthorizationClient).
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public final class GoogleSignInAccount {
  private final Account account;

  public GoogleSignInAccount(Account account) {
    this.account = account;
  }

  public Account getAccount() {
    return account;
  }
}
