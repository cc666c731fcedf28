/*
 * Stand-in for Google's sign-in service (the Identity authorization API): no Google server is
 * reached; grants and tokens live in the app's process (see AuthorizationClient).
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {
  final List<Scope> scopes;

  private AuthorizationRequest(List<Scope> scopes) {
    this.scopes = scopes;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private List<Scope> scopes;

    public Builder setRequestedScopes(List<Scope> scopes) {
      this.scopes = scopes;
      return this;
    }

    public AuthorizationRequest build() {
      return new AuthorizationRequest(scopes);
    }
  }
}
