/*
 * Stand-in for the phone: plays Android's part under Robolectric for the start and the tests.
 * It gives the phone an installed WebView and a ServiceWorkerController, launches MainActivity
 * as the launcher does, posts calls to the WebView's androidBridge interface as the web layer
 * does, and keeps every script that the bridge sends back to the page, in order.
 */
package com.evdetia.personalvault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ShortcutManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowWebView;

import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

public final class Host {
  private static final String REPLY = "window.Capacitor.fromNative(";
  private static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
  private final Application context = RuntimeEnvironment.getApplication();
  private final Set<String> unanswered = new HashSet<>();
  private ActivityController<MainActivity> controller;
  private int callbacks;
  private ShadowActivity.IntentSenderRequest consent;
  /** The phone's key store, installed before launch. */
  public final AndroidKeyStore keyStore = new AndroidKeyStore();
  /** Another app on the phone, which shares files. */
  public final SharingApp sharingApp = Robolectric.setupContentProvider(SharingApp.class, SharingApp.AUTHORITY);

  public Host() {
    scripts.clear();
    try {
      // The phone trusts the update gate's certificate.
      HttpsURLConnection.setDefaultSSLSocketFactory(UpdateGate.tls(false).getSocketFactory());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    Security.removeProvider(keyStore.getName());
    Security.addProvider(keyStore);
    setBiometrics(true);
    shadowOf(context.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  /** Sets the device's ANDROID_ID, which a new phone may not have. */
  public void setAndroidId(String id) {
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, id);
  }

  /** Whether the phone has a strong biometric enrolled. */
  public void setBiometrics(boolean available) {
    ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
    biometrics.setCanAuthenticate(available);
    biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
  }

  /** A known finger touches the sensor, once the prompt shows. */
  public void touch() {
    await("No fingerprint prompt", FingerprintSensor::touch);
  }

  /** The fingerprint prompt, once it shows, ends with that error code. */
  public void failPrompt(int code) {
    await("No fingerprint prompt", () -> FingerprintSensor.fail(code));
  }

  /**
   * The person answers the consent screen that the app opened last: RESULT_OK with the chosen
   * Google account as "authAccount", or, for a null account, cancels it.
   */
  public void answerConsent(String account) {
    ShadowActivity screen = shadowOf(activity());
    await("No consent screen", () -> screen.getLastIntentSenderRequest() != consent);
    consent = screen.getLastIntentSenderRequest();
    screen.internalCallDispatchActivityResult(null, consent.requestCode,
        account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        account == null ? null : new Intent().putExtra("authAccount", account));
    pump();
  }

  /** The person allows installs from this app on the unknown-sources screen. */
  public void allowInstalls() {
    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
  }

  /**
   * The package installer answers the session that the app committed last: the person must
   * confirm the install. The answer goes to the session's status IntentSender, as the platform
   * sends it.
   */
  public void answerInstall() throws IntentSender.SendIntentException {
    Intent answer = new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
    InstallerSession.committed.sendIntent(context, 0, answer, null, null);
    pump();
  }

  /** The activities that the app has started since the last look. */
  public List<Intent> startedActivities() {
    List<Intent> started = new ArrayList<>();
    for (Intent next; (next = shadowOf(context).getNextStartedActivity()) != null; ) {
      started.add(next);
    }
    return started;
  }

  /** Starts MainActivity as the launcher does, or with the given intent. */
  public MainActivity launch(Intent intent) {
    if (intent == null) {
      intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
    intent.setClass(context, MainActivity.class);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    pump();
    return controller.get();
  }

  /** Launches MainActivity with that intent, or hands it the intent when it runs (singleTask). */
  public void open(Intent intent) {
    if (controller == null) {
      launch(intent);
    } else {
      controller.newIntent(intent.setClass(context, MainActivity.class));
      pump();
    }
  }

  /** A share as a sharing app sends it: SEND with text and one file at most, else SEND_MULTIPLE. */
  public static Intent share(String text, String subject, String type, List<Uri> files) {
    Intent share = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
        .setType(type)
        .putExtra(Intent.EXTRA_TEXT, text)
        .putExtra(Intent.EXTRA_SUBJECT, subject);
    if (files.size() > 1) {
      share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(files));
    } else if (files.size() == 1) {
      share.putExtra(Intent.EXTRA_STREAM, files.get(0));
    }
    return share;
  }

  /** The tap on a note's home-screen shortcut. */
  public static Intent noteShortcut(String noteId) {
    return new Intent(Intent.ACTION_VIEW).putExtra("noteId", noteId);
  }

  /** Destroys and re-creates the activity from its saved state, as a configuration change does. */
  public MainActivity recreate() {
    controller.recreate();
    pump();
    return controller.get();
  }

  public boolean running() {
    return controller != null;
  }

  public MainActivity activity() {
    return controller.get();
  }

  /** Posts a call as the web layer does; returns its callback id. */
  public String post(String method, String options) throws JSONException {
    String id = String.valueOf(++callbacks);
    JSONObject message = new JSONObject()
        .put("type", "message")
        .put("callbackId", id)
        .put("pluginId", "VaultNative")
        .put("methodName", method)
        .put("options", json(options));
    WebView webView = activity().getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
        .postMessage(message.toString());
    // A listener is answered only by its events.
    if (!method.equals("addListener")) unanswered.add(id);
    // Calls run on the bridge's own thread: wait until it has taken this one.
    CountDownLatch taken = new CountDownLatch(1);
    activity().getBridge().execute(taken::countDown);
    try {
      taken.await(20, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return id;
  }

  /** The reply to that call, once it has reached the page; else null. */
  public JSONObject answer(String id) {
    List<JSONObject> replies = messages(id, false);
    if (replies.isEmpty()) return null;
    unanswered.remove(id);
    return replies.get(0);
  }

  /** The events that reached the page through that listener, in order. */
  public List<JSONObject> events(String listener) {
    return messages(listener, true);
  }

  /** What the bridge sent the page for that callback: its events (kept alive) or its reply. */
  private List<JSONObject> messages(String callbackId, boolean kept) {
    List<JSONObject> messages = new ArrayList<>();
    for (String script : scripts()) {
      if (!script.startsWith(REPLY)) continue;
      JSONObject message = json(script.substring(REPLY.length(), script.length() - 1));
      if (callbackId.equals(message.optString("callbackId")) && message.optBoolean("save") == kept) {
        messages.add(message);
      }
    }
    return messages;
  }

  private static JSONObject json(String text) {
    try {
      return new JSONObject(text);
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
  }

  /** Whether every call posted so far has its reply. */
  public boolean answered() {
    for (String id : new ArrayList<>(unanswered)) answer(id);
    return unanswered.isEmpty();
  }

  /** Runs the main thread until the reply to that call has reached the page, and returns it. */
  public JSONObject reply(String id) {
    JSONObject[] reply = new JSONObject[1];
    await("No reply to call " + id, () -> (reply[0] = answer(id)) != null);
    return reply[0];
  }

  /** Runs the main thread until done holds, for 20 s at the most. */
  public void await(String what, BooleanSupplier done) {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
      pump();
      if (done.getAsBoolean()) {
        pump();
        return;
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        break;
      }
    }
    throw new AssertionError(what);
  }

  public JSONObject call(String method, String options) throws Exception {
    return reply(post(method, options));
  }

  /** Every script the bridge has sent to the page, in order. */
  public List<String> scripts() {
    synchronized (scripts) {
      return new ArrayList<>(scripts);
    }
  }

  /** Runs what is due on the main thread. */
  public void pump() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The page's side of the WebView: keeps each script that the app evaluates. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** The WebView provider's service worker controller, which Robolectric lacks. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
