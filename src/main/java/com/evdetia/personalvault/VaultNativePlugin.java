package com.evdetia.personalvault;

import android.accounts.Account;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.RevokeAccessRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "VaultNative")
public class VaultNativePlugin extends Plugin {

    private static final String KEY_ALIAS = "personal-vault-unlock";
    private static final String PREFS = "vault-unlock";
    private static final int ALLOWED = BiometricManager.Authenticators.BIOMETRIC_STRONG;
    private static final int GCM_TAG_BITS = 128;

    // Bounds on what a share can bring in. Sharing is one tap from any app,
    // so nothing from it is trusted or unbounded: text past the cap is cut,
    // and files past the byte budget are skipped just like a file the app
    // couldn't read.
    private static final int MAX_SHARED_TEXT = 200_000;
    private static final int MAX_SHARED_BYTES = 30 * 1024 * 1024;

    // The pending 'Share to Vault' intent. Handed to the web layer exactly
    // once, when it asks for it.
    private Intent sharedIntent;

    private static final String NOTE_EXTRA = "noteId";
    // The note a home-screen shortcut opened us on — cold start or not. The
    // web layer takes it once.
    private String openedNote;

    // Whether this is the paid edition, which updates itself.
    private static final boolean PAID = "paid".equals("paid");

    // Drive consent goes through the Activity Result API. At most one consent
    // round-trip is in flight at a time, so one pending call is enough.
    private ActivityResultLauncher<IntentSenderRequest> consentLauncher;
    private PluginCall consentCall;

    // Drive access limited to the files this app creates.
    private static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.file";

    @Override
    public void load() {
        // Hold onto the 'Share to Vault' intent that launched us. It never
        // arrives via handleOnNewIntent, and the web layer isn't alive yet to
        // hear a 'shared' event anyway — so it waits here until the web layer
        // asks.
        keepShare(getActivity().getIntent());

        // And the shortcut tap that launched us — same reasoning: the web
        // layer takes openedNote when it is ready.
        keepOpenedNote(getActivity().getIntent());

        // Self-update: start listening as soon as the plugin loads.
        if (PAID) ApkUpdates.listen(getContext());

        // The Activity Result API rejects registrations made once the activity is started, so this
        // must not move into a plugin method.
        consentLauncher = getActivity().registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> {
                    // The pending call is taken and cleared before it is handled, so a result that
                    // arrives with no call waiting is ignored rather than resolved twice.
                    final PluginCall call = consentCall;
                    consentCall = null;
                    if (call == null) return;
                    try {
                        resolveToken(call, Identity.getAuthorizationClient(getActivity())
                                .getAuthorizationResultFromIntent(result.getData()));
                    } catch (ApiException e) {
                        // Status code 16 is reported as a cancel; every other code is reported as
                        // a failure with the exception's message.
                        call.reject(e.getStatusCode() == CommonStatusCodes.CANCELED
                                ? "Google sign-in was cancelled (status 16)."
                                : "Google sign-in failed: " + e.getMessage());
                    }
                });
    }

    // ── Edition ──────────────────────────────────────────────────────────
    // Tells the web layer which edition this build is. The paid edition also
    // reports the device's ANDROID_ID.
    @PluginMethod
    public void appEdition(PluginCall call) {
        JSObject out = new JSObject();
        out.put("edition", "paid");
        String deviceId = PAID
                ? Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                : "";
        // Settings.Secure can return null; the web layer always gets a string.
        out.put("deviceId", deviceId != null ? deviceId : "");
        call.resolve(out);
    }

    // ── Self-update (paid builds only) ───────────────────────────────────
    // The web layer hands over the URL and the key, and native does the
    // actual work — including the install — so the APK never enters the
    // WebView's memory. Other editions reject.

    /** Downloads the update. Progress arrives as `updateProgress` events;
     *  the resolve carries the version name. */
    @PluginMethod
    public void updateDownload(PluginCall call) {
        if (!PAID) { call.reject("This edition doesn't update itself."); return; }
        String url = call.getString("url", "");
        String key = call.getString("key", "");
        // A missing size reaches ApkUpdates.download as 0.
        long size = call.getData().optLong("size", 0L);
        // Downloading runs on its own thread. Progress events and the final resolve or reject are
        // sent from that thread, not the main one.
        new Thread(() -> {
            try {
                String version = ApkUpdates.download(getContext(), url, key, size, percent -> {
                    JSObject ev = new JSObject();
                    ev.put("percent", percent);
                    notifyListeners("updateProgress", ev);
                });
                JSObject out = new JSObject();
                out.put("versionName", version);
                call.resolve(out);
            } catch (Exception e) {
                call.reject("The update couldn't be downloaded: " + e.getMessage());
            }
        }, "pv-update").start();
    }

    /** Installs the downloaded update; resolves with the installer's result. */
    @PluginMethod
    public void updateInstall(PluginCall call) {
        if (!PAID) { call.reject("This edition doesn't update itself."); return; }
        try {
            JSObject out = new JSObject();
            out.put("result", ApkUpdates.install(getContext()));
            call.resolve(out);
        } catch (Exception e) {
            call.reject("The update couldn't be installed: " + e.getMessage());
        }
    }

    // ── Share to Vault ───────────────────────────────────────────────────
    // An app handed us something via the Android share sheet. Validated and
    // size-capped here, then sent across the bridge once — the contents are
    // plaintext and must not linger anywhere, least of all the JS heap.

    // Keep a hand-off if it is a share. Copies relaunched from Recents never
    // qualify: every such relaunch re-delivers the original intent, whose
    // grants have expired by then.
    private boolean keepShare(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return false;
        // A relaunch from Recents carries this flag and is dropped here, before it can replace a
        // live pending share.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return false;
        sharedIntent = intent;
        return true;
    }

    // singleTask re-delivers here instead of re-creating. A fresh share
    // announces itself with a 'shared' event; a note tap during a live
    // session records and asks to be read back.
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Both checks run on every new intent, so one intent can raise both events.
        if (keepShare(intent)) notifyListeners("shared", new JSObject());
        if (keepOpenedNote(intent)) notifyListeners("openedNote", new JSObject());
    }

    // A fresh note tap, not one replayed from Recents. The extra is removed
    // once taken, so the same intent can't open the note again.
    private boolean keepOpenedNote(Intent intent) {
        if (intent == null) return false;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return false;
        String note = intent.getStringExtra(NOTE_EXTRA);
        if (note == null || note.isEmpty()) return false;
        openedNote = note;
        // The extra is removed from the intent object itself, so a later read of the same intent
        // finds nothing.
        intent.removeExtra(NOTE_EXTRA);
        return true;
    }

    // Read once, then gone — so a view switch can't navigate twice.
    @PluginMethod
    public void takeOpenedNote(PluginCall call) {
        JSObject out = new JSObject();
        out.put("id", openedNote == null ? "" : openedNote);
        openedNote = null;
        call.resolve(out);
    }

    // Asks the launcher to pin a home-screen shortcut that opens one note.
    @PluginMethod
    public void pinNoteShortcut(PluginCall call) {
        String id = call.getString("id", "");
        String label = call.getString("label", "Note");
        Context ctx = getContext();
        if (id.isEmpty() || !ShortcutManagerCompat.isRequestPinShortcutSupported(ctx)) {
            call.reject("This phone's home screen doesn't allow adding shortcuts.");
            return;
        }
        Intent open = new Intent(ctx, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra(NOTE_EXTRA, id);
        // The shortcut id is derived from the note's id, so one note maps to
        // one shortcut.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(ctx, "note-" + id)
                .setShortLabel(label)
                .setIcon(IconCompat.createWithResource(ctx, R.mipmap.ic_launcher))
                .setIntent(open)
                .build();
        // Resolving only means the request reached the launcher; the user can still decline the
        // pin.
        ShortcutManagerCompat.requestPinShortcut(ctx, shortcut, null);
        call.resolve();
    }

    @PluginMethod
    public void takeShared(PluginCall call) {
        // The field is cleared before anything is read, so a second call, or a call with no
        // pending share, resolves with empty text, subject and files and skipped = 0.
        Intent intent = sharedIntent;
        sharedIntent = null;
        JSObject out = new JSObject();
        JSArray files = new JSArray();
        int rejected = 0;
        String text = "";
        String subject = "";
        if (intent != null) {
            CharSequence raw = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (raw != null) {
                // The cut is counted in chars, not bytes: at most 200,000 UTF-16 units reach the
                // web layer.
                if (raw.length() > MAX_SHARED_TEXT) raw = raw.subSequence(0, MAX_SHARED_TEXT);
                text = raw.toString();
            }
            String sub = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (sub != null) subject = sub;

            // One budget is shared by every file in the share. It starts at 31,457,280 bytes, so
            // if the first file is 20 MiB, the next may take at most about 10 MiB. Skipped files
            // do not spend any of it.
            int budget = MAX_SHARED_BYTES;
            for (Uri uri : sharedUris(intent)) {
                try {
                    String mime = acceptedType(uri, intent.getType());
                    byte[] bytes = mime == null ? null : readUpTo(uri, budget);
                    if (bytes != null) {
                        budget -= bytes.length;
                        JSObject file = new JSObject();
                        file.put("name", displayName(uri));
                        file.put("mime", mime);
                        file.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                        files.put(file);
                        continue;
                    }
                } catch (IOException | RuntimeException ignored) {}
                // This counts every URI that was not kept: a wrong scheme, our own authority, an
                // unaccepted type, an unopenable stream, over-budget data, or any exception while
                // reading.
                rejected++;
            }
        }
        out.put("text", text);
        out.put("subject", subject);
        out.put("files", files);
        out.put("skipped", rejected);
        call.resolve(out);
    }

    private List<Uri> sharedUris(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            // A SEND_MULTIPLE with no stream list, or a SEND with no stream, yields no URIs, so
            // nothing is counted as skipped.
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) uris.addAll(list);
        } else {
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        }
        return uris;
    }

    // Only images and PDFs are taken. The MIME is taken from the resolver
    // first, and the sharing app's claim is only the fallback.
    //
    // Only content:// is accepted, and none this app hosts: a FileProvider
    // URI naming our own files must not be read back in through a share.
    private String acceptedType(Uri uri, String fallback) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;
        String authority = uri.getAuthority();
        // The FileProvider authority is rebuilt from the package name, so a different authority
        // suffix in the manifest would stop this check from matching.
        if (authority == null || authority.equals(getContext().getPackageName() + ".fileprovider")) return null;
        ContentResolver cr = getContext().getContentResolver();
        String mime = cr.getType(uri);
        if (mime == null) mime = fallback;
        if (mime == null) return null;
        if (!mime.startsWith("image/") && !mime.equals("application/pdf")) return null;
        return mime;
    }

    // Reads at most budget bytes, or returns null if the source is bigger
    // than that — never a truncated prefix, which would open as a broken
    // file rather than being cleanly refused.
    private byte[] readUpTo(Uri uri, int budget) throws IOException {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        if (in == null) return null;
        // try (in) closes the stream on every return, including the null for an over-budget
        // source.
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[64 * 1024];
            for (;;) {
                int n = in.read(chunk);
                if (n == -1) return out.toByteArray();
                // The check runs before the write, so out never grows past budget. For example,
                // with 10 MiB of budget left, a 12 MiB file returns null at the chunk that would
                // pass 10 MiB. A zero-byte file still returns an empty array, even when the budget
                // is 0.
                if (out.size() + n > budget) return null;
                out.write(chunk, 0, n);
            }
        }
    }

    private String displayName(Uri uri) {
        try (Cursor c = getContext().getContentResolver().query(
                uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                if (name != null && !name.isEmpty()) return name;
            }
        } catch (RuntimeException ignored) {}
        // This name is used when the provider has no display name, returns an empty one, or the
        // query throws.
        return "Shared file";
    }

    // ── Google Drive (cloud backup) ──────────────────────────────────────
    // The consent dialog is a Google sign-in + Drive-scope grant; later calls
    // can be silent. The token is never stored here.

    private static AuthorizationRequest driveRequest() {
        return AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(DRIVE_SCOPE)))
                .build();
    }

    @PluginMethod
    public void driveToken(PluginCall call) {
        boolean interactive = call.getBoolean("interactive", false);
        Identity.getAuthorizationClient(getActivity()).authorize(driveRequest())
                .addOnSuccessListener(result -> {
                    // Without interactive, a grant that still needs consent is rejected, never
                    // shown, so a silent refresh cannot pop up a dialog.
                    if (result.hasResolution()) {
                        // Consent is needed; only shown when the caller allows it.
                        if (interactive && result.getPendingIntent() != null) {
                            // Only one call is held at a time; the consent result resolves
                            // whichever call is stored here when it returns.
                            consentCall = call;
                            consentLauncher.launch(new IntentSenderRequest.Builder(
                                    result.getPendingIntent().getIntentSender()).build());
                        } else {
                            call.reject("Google sign-in is needed.");
                        }
                    } else {
                        resolveToken(call, result);
                    }
                })
                .addOnFailureListener(e -> call.reject("Google sign-in failed: " + e.getMessage()));
    }

    private void resolveToken(PluginCall call, AuthorizationResult result) {
        String token = result.getAccessToken();
        // A successful authorize with no access token is still rejected, so the web layer never
        // receives an empty token.
        if (token == null) { call.reject("Google did not grant access to Drive."); return; }
        JSObject out = new JSObject();
        out.put("token", token);
        call.resolve(out);
    }

    // Drop the cached token so the next driveToken() re-authorizes.
    @PluginMethod
    public void clearDriveToken(PluginCall call) {
        String token = call.getString("token", "");
        Identity.getAuthorizationClient(getActivity())
                .clearToken(ClearTokenRequest.builder().setToken(token).build())
                .addOnCompleteListener(t -> call.resolve());
    }

    // Real disconnect: drop the cached Drive token AND revoke the app's access at
    // Google, so the next driveToken() re-prompts a fresh consent (not a silent
    // cached grant). Revoking requires the granting account — passed from JS, or
    // re-derived via a still-cached authorize. Failures never block the reset.
    @PluginMethod
    public void driveDisconnect(PluginCall call) {
        String token = call.getString("token", "");
        String email = call.getString("email", "");
        AuthorizationClient client = Identity.getAuthorizationClient(getActivity());

        if (!token.isEmpty()) {
            // The clear is not awaited. Revocation below runs whether or not it succeeds.
            client.clearToken(ClearTokenRequest.builder().setToken(token).build());
        }
        if (!email.isEmpty()) {
            // An email passed in is trusted as the granting Google account; "com.google" is the
            // account type the revoke request is built with.
            revokeDrive(call, client, new Account(email, "com.google"));
            return;
        }
        // No email from JS: re-derive the grant while it may still be cached.
        client.authorize(driveRequest())
                .addOnSuccessListener(result -> {
                    // An authorize that needs consent yields no account, so there is nothing to
                    // revoke; the call resolves with revoked = false rather than rejecting.
                    GoogleSignInAccount account =
                            result.hasResolution() ? null : result.toGoogleSignInAccount();
                    Account acct = account != null ? account.getAccount() : null;
                    if (acct == null) {
                        resolveRevoked(call, false);
                    } else {
                        revokeDrive(call, client, acct);
                    }
                })
                .addOnFailureListener(e -> resolveRevoked(call, false));
    }

    private void revokeDrive(PluginCall call, AuthorizationClient client, Account account) {
        client.revokeAccess(RevokeAccessRequest.builder()
                .setAccount(account)
                .setScopes(Collections.singletonList(new Scope(DRIVE_SCOPE)))
                .build())
                .addOnSuccessListener(unused -> resolveRevoked(call, true))
                .addOnFailureListener(e -> resolveRevoked(call, false));
    }

    /**
     * Disconnect always resolves, never rejects; revoked tells the web layer whether access was
     * actually withdrawn at Google.
     */
    private static void resolveRevoked(PluginCall call, boolean revoked) {
        JSObject out = new JSObject();
        out.put("revoked", revoked);
        call.resolve(out);
    }

    // ── Biometric unlock ─────────────────────────────────────────────────
    // The vault key is wrapped by a Keystore AES key that the OS lets out only
    // after a *strong* biometric check. That check is passed in as a
    // CryptoObject, so the key can be used solely for the operation the user
    // just authorized. Keys carry setUserAuthenticationRequired +
    // invalidatedByBiometricEnrollment, so enrolling a new fingerprint kills
    // the key and the master password is needed again. Local-only.

    private interface OnVerified { void run(BiometricPrompt.CryptoObject crypto) throws Exception; }

    private SharedPreferences prefs() { return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    // create=true generates a fresh invalidating key (used when enabling);
    // create=false fetches the existing one, or null if it was never made.
    private SecretKey unlockKey(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (create) {
            ks.deleteEntry(KEY_ALIAS); // drop any prior (possibly invalidated) key
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build();
            kg.init(spec);
            return kg.generateKey();
        }
        return ks.containsAlias(KEY_ALIAS) ? (SecretKey) ks.getKey(KEY_ALIAS, null) : null;
    }

    private void clearUnlock() {
        // apply() writes in the background, but later reads in this process already see the
        // cleared prefs.
        prefs().edit().clear().apply();
        try { // belt & braces: also drop the key if it still exists
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(KEY_ALIAS);
        } catch (Exception ignored) {}
    }

    // Report whether strong biometrics are present and unlock is registered.
    @PluginMethod
    public void biometricStatus(PluginCall call) {
        int can = BiometricManager.from(getContext()).canAuthenticate(ALLOWED);
        JSObject out = new JSObject();
        out.put("available", can == BiometricManager.BIOMETRIC_SUCCESS);
        // The raw canAuthenticate code is passed through as a string, so the web layer can tell
        // "none enrolled" from "no hardware".
        out.put("availability", String.valueOf(can));
        // Biometric unlock counts as enabled exactly when a wrapped key is stored, whether or not
        // the Keystore key still exists.
        out.put("enabled", prefs().contains("wrapped"));
        out.put("vaultId", prefs().getString("vaultId", ""));
        call.resolve(out);
    }

    private void prompt(final PluginCall call, String subtitle, Cipher cipher, OnVerified then) {
        // BiometricPrompt is built and shown on the main thread, and its callbacks run on the main
        // executor.
        getActivity().runOnUiThread(() -> {
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Personal Vault")
                    .setSubtitle(subtitle)
                    .setNegativeButtonText("Use master password")
                    .setAllowedAuthenticators(ALLOWED)
                    .build();
            BiometricPrompt bp = new BiometricPrompt(getActivity(),
                    ContextCompat.getMainExecutor(getContext()),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            // Failures after a successful scan still resolve with an "Error: …"
                            // result rather than rejecting, like every other outcome of the
                            // prompt.
                            try { then.run(r.getCryptoObject()); }
                            catch (Exception e) { answer(call, "Error: " + e.getMessage()); }
                        }
                        @Override public void onAuthenticationError(int code, CharSequence msg) {
                            // Each way of dismissing the prompt collapses to "Canceled", including
                            // the "Use master password" button. Both lockout codes become
                            // "RetriesExhausted", so the web layer only needs to handle a few
                            // fixed strings.
                            boolean canceled = code == BiometricPrompt.ERROR_USER_CANCELED
                                    || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                    || code == BiometricPrompt.ERROR_CANCELED;
                            boolean lockout = code == BiometricPrompt.ERROR_LOCKOUT
                                    || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT;
                            answer(call, canceled ? "Canceled"
                                    : lockout ? "RetriesExhausted" : "Error: " + msg);
                        }
                    });
            bp.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
        });
    }

    private void answer(PluginCall call, String result) {
        JSObject out = new JSObject();
        out.put("result", result);
        call.resolve(out);
    }

    // Enable: verify biometric first (armed by a fresh key), then wrap the key.
    @PluginMethod
    public void biometricEnable(PluginCall call) {
        final String vaultId = call.getString("vaultId", "");
        final byte[] key = Base64.decode(call.getString("key", ""), Base64.NO_WRAP);
        try {
            // The fresh key below replaces the old one, so the key that the old one wrapped goes too.
            clearUnlock();
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed for encryption, so the cipher picks one itself. It is read back with
            // getIV() after doFinal and stored beside the ciphertext, because unlock cannot
            // decrypt without it.
            c.init(Cipher.ENCRYPT_MODE, unlockKey(true));
            prompt(call, "Turn on fingerprint unlock", c, cr -> {
                Cipher auth = cr.getCipher();
                byte[] wrapped = auth.doFinal(key);
                prefs().edit()
                        .putString("vaultId", vaultId)
                        .putString("iv", Base64.encodeToString(auth.getIV(), Base64.NO_WRAP))
                        .putString("wrapped", Base64.encodeToString(wrapped, Base64.NO_WRAP))
                        .apply();
                answer(call, "Verified");
            });
        } catch (Exception e) {
            answer(call, "Error: " + e.getMessage());
        }
    }

    // Unlock: verify biometric, decrypt the key, and hand it over. Resolves with
    // { result, vaultId?, key? } — key never touches disk in the clear.
    @PluginMethod
    public void biometricUnlock(PluginCall call) {
        final SharedPreferences p = prefs();
        final String wrapped = p.getString("wrapped", null);
        final String iv = p.getString("iv", null);
        if (wrapped == null || iv == null) { answer(call, "NotEnabled"); return; }
        try {
            SecretKey k = unlockKey(false);
            // A missing key takes the same path as an invalidated one: the stored prefs are
            // cleared and the web layer gets KeyUnreadable, not a generic error.
            if (k == null) throw new KeyPermanentlyInvalidatedException();
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Decryption must use the IV saved at enable time, with the same 128-bit tag length. A
            // mismatched IV or tag fails in doFinal after the user has already passed the prompt.
            c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(GCM_TAG_BITS,
                    Base64.decode(iv, Base64.NO_WRAP)));
            prompt(call, "Unlock your vault", c, cr -> {
                byte[] key = cr.getCipher().doFinal(Base64.decode(wrapped, Base64.NO_WRAP));
                JSObject out = new JSObject();
                out.put("result", "Verified");
                out.put("vaultId", p.getString("vaultId", ""));
                out.put("key", Base64.encodeToString(key, Base64.NO_WRAP));
                // The raw key bytes are zeroed once encoded. The Base64 string in out is what
                // crosses the bridge.
                Arrays.fill(key, (byte) 0);
                call.resolve(out);
            });
        } catch (KeyPermanentlyInvalidatedException e) {
            clearUnlock();
            answer(call, "KeyUnreadable");
        } catch (Exception e) {
            answer(call, "Error: " + e.getMessage());
        }
    }

    @PluginMethod
    public void biometricDisable(PluginCall call) {
        clearUnlock();
        call.resolve();
    }

    // ── Clipboard ────────────────────────────────────────────────────────

    private ClipboardManager clipboard() {
        return (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @PluginMethod
    public void copySensitive(PluginCall call) {
        ClipData clip = ClipData.newPlainText("Personal Vault", call.getString("text", ""));
        PersistableBundle extras = new PersistableBundle();
        // This flag marks the clip as sensitive so newer Android clipboard previews hide its text;
        // older releases ignore the extra.
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        clip.getDescription().setExtras(extras);
        // The clipboard is set on the UI thread, and the call resolves only after the clip is in
        // place.
        getActivity().runOnUiThread(() -> { clipboard().setPrimaryClip(clip); call.resolve(); });
    }

    @PluginMethod
    public void clearClipboard(PluginCall call) {
        String onlyIf = call.getString("onlyIf", "");
        getActivity().runOnUiThread(() -> {
            ClipboardManager cm = clipboard();
            ClipData cur = cm.getPrimaryClip();
            if (cur == null || cur.getItemCount() == 0
                    || onlyIf.contentEquals(String.valueOf(cur.getItemAt(0).getText()))) {
                // clearPrimaryClip exists only from API 28; older versions get an empty plain-text
                // clip instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm.clearPrimaryClip();
                else cm.setPrimaryClip(ClipData.newPlainText("", ""));
            }
            call.resolve();
        });
    }
}
