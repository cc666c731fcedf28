/*
 * Stand-in for Google's sign-in service (the Identity authorization API): no Google server is
 * reached; grants and tokens live in the app's process (see AuthorizationClient).
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class RevokeAccessRequest {
  final Account account;
  final List<Scope> scopes;

  private RevokeAccessRequest(Account account, List<Scope> scopes) {
    this.account = account;
    this.scopes = scopes;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private Account account;
    private List<Scope> scopes;

    public Builder setAccount(Account account) {
      this.account = account;
      return this;
    }

    public Builder setScopes(List<Scope> scopes) {
      this.scopes = scopes;
      return this;
    }

    public RevokeAccessRequest build() {
      return new RevokeAccessRequest(account, scopes);
    }
  }
}
