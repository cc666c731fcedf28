/*
 * Stand-in for the phone: plays Android's part under Robolectric for the start and the tests.
 * It gives the phone an installed WebView and a ServiceWorkerController, launches MainActivity
 * as the launcher does, posts calls to the WebView's androidBridge interface as the web layer
 * does, and keeps every script that the bridge sends back to the page, in order.
 */
package com.evdetia.personalvault;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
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
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Host {
  private static final String REPLY = "window.Capacitor.fromNative(";
  private static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
  private ActivityController<MainActivity> controller;
  private int callbacks;

  public Host() {
    scripts.clear();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  /** Sets the device's ANDROID_ID, which a new phone may not have. */
  public void setAndroidId(String id) {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, id);
  }

  /** Starts MainActivity as the launcher does, or with the given intent. */
  public MainActivity launch(Intent intent) {
    if (intent == null) {
      intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
    intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    pump();
    return controller.get();
  }

  /** Destroys and re-creates the activity from its saved state, as a configuration change does. */
  public MainActivity recreate() {
    controller.recreate();
    pump();
    return controller.get();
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
        .put("options", new JSONObject(options));
    WebView webView = activity().getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
        .postMessage(message.toString());
    return id;
  }

  /** Runs the main thread until the reply to that call has reached the page, and returns it. */
  public JSONObject reply(String id) throws Exception {
    String mark = "\"callbackId\":\"" + id + "\"";
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
      pump();
      synchronized (scripts) {
        for (String script : scripts) {
          if (script.startsWith(REPLY) && script.contains(mark)) {
            JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
            if (!reply.optBoolean("save")) return reply;
          }
        }
      }
      Thread.sleep(5);
    }
    throw new AssertionError("No reply to call " + id);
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
