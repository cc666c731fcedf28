/*
 * Stand-in for Google's sign-in service (the Identity authorization API): no Google server is
 * reached. What Google would hold lives in the app's process, in private preferences: each
 * account's granted scopes, the tokens handed out, and the scopes the open consent screen asks for.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AuthorizationClient {
  /** The consent screen; the person's answer names the chosen account as "authAccount". */
  public static final String CONSENT_ACTION = "com.google.android.gms.auth.api.identity.CONSENT";
  private static final String GRANT = "grant:";

  private final Context context;

  AuthorizationClient(Context context) {
    this.context = context;
  }

  private SharedPreferences store() {
    return context.getSharedPreferences("google-identity", Context.MODE_PRIVATE);
  }

  private static Set<String> uris(List<Scope> scopes) {
    Set<String> out = new HashSet<>();
    for (Scope scope : scopes) out.add(scope.getScopeUri());
    return out;
  }

  public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
    Set<String> wanted = uris(request.scopes);
    for (Map.Entry<String, ?> entry : store().getAll().entrySet()) {
      if (entry.getKey().startsWith(GRANT) && ((Set<?>) entry.getValue()).containsAll(wanted)) {
        return Tasks.forResult(granted(entry.getKey().substring(GRANT.length())));
      }
    }
    store().edit().putStringSet("asked", wanted).commit();
    Intent consent = new Intent(CONSENT_ACTION).setPackage(context.getPackageName());
    return Tasks.forResult(new AuthorizationResult(null, null,
        PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE)));
  }

  public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
    String account = data == null ? null : data.getStringExtra("authAccount");
    if (account == null || account.isEmpty()) throw new ApiException(Status.RESULT_CANCELED);
    Set<String> scopes = new HashSet<>(store().getStringSet(GRANT + account, new HashSet<>()));
    scopes.addAll(store().getStringSet("asked", new HashSet<>()));
    store().edit().putStringSet(GRANT + account, scopes).remove("asked").commit();
    return granted(account);
  }

  private AuthorizationResult granted(String account) {
    // The access token is a random UUID that only this class records, unlike tokens from Google,
    // which Google's APIs accept.
    String token = UUID.randomUUID().toString();
    Set<String> tokens = new HashSet<>(store().getStringSet("tokens", new HashSet<>()));
    tokens.add(token);
    store().edit().putStringSet("tokens", tokens).commit();
    return new AuthorizationResult(token, new GoogleSignInAccount(new Account(account, "com.google")), null);
  }

  public Task<Void> clearToken(ClearTokenRequest request) {
    Set<String> tokens = new HashSet<>(store().getStringSet("tokens", new HashSet<>()));
    tokens.remove(request.token);
    store().edit().putStringSet("tokens", tokens).commit();
    return Tasks.forResult(null);
  }

  public Task<Void> revokeAccess(RevokeAccessRequest request) {
    if (!store().contains(GRANT + request.account.name)) {
      return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
    store().edit().remove(GRANT + request.account.name).commit();
    return Tasks.forResult(null);
  }
}
