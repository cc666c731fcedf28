/*
 * Exercises the update flow against an UpdateGate built on an APK under target with key "k".
 * updateDownload fetches over https with a key, reports updateProgress, and keeps the file only
 * when it is a newer version. updateInstall needs a downloaded file first. It then sends the
 * person to the unknown-sources screen, and once installs are allowed it commits a
 * PackageInstaller session. Answering that session brings up the confirm screen.
 */
package com.evdetia.personalvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private final Host host = new Host();
  private MainActivity activity;

  @Before
  public void launch() {
    activity = host.launch(null);
  }

  private JSONObject download(String apk, String key, long size) throws Exception {
    // The gate accepts only key "k"; the key argument is what the call sends, so any other value
    // gets 401.
    String url = new UpdateGate(new File("target/" + apk), "k", 0).url();
    return host.call("updateDownload", new JSONObject().put("url", url).put("key", key).put("size", size).toString());
  }

  private static String error(JSONObject reply) throws Exception {
    assertFalse(reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  @Test
  public void downloadOfANewerUpdateReportsProgressAndItsVersion() throws Exception {
    String listener = host.post("addListener", "{\"eventName\":\"updateProgress\"}");
    // The caller's size wins over Content-Length: twice the file's size ends at 50%.
    long size = 2 * new File("target/update-12.apk").length();
    assertEquals("1.9.0", download("update-12.apk", "k", size).getJSONObject("data").getString("versionName"));
    // Percent never goes down and stays at 99 or below while downloading; with the doubled size
    // the last event is 50.
    int last = -1;
    for (JSONObject event : host.events(listener)) {
      int percent = event.getJSONObject("data").getInt("percent");
      assertTrue(percent >= last && percent <= 99);
      last = percent;
    }
    assertEquals(50, last);
  }

  @Test
  public void downloadsThatAreNotANewerUpdateAreRejected() throws Exception {
    String prefix = "The update couldn't be downloaded: ";
    assertEquals(prefix + "Updates come over https only.",
        error(host.call("updateDownload", "{\"url\":\"http://localhost/a.apk\",\"key\":\"k\"}")));
    assertEquals(prefix + "The update gate answered 401", error(download("update-12.apk", "wrong", 0)));
    // update-11 is served with the right key but is not newer, so it is refused. After these three
    // failures no APK file is left behind.
    assertEquals(prefix + "The download isn't a newer Personal Vault.", error(download("update-11.apk", "k", 0)));
    assertFalse(ApkUpdates.apk(activity).exists());
  }

  @Test
  public void installAsksForTheGrantThenCommitsASession() throws Exception {
    assertEquals("The update couldn't be installed: Download the update first.",
        error(host.call("updateInstall", "{}")));
    download("update-12.apk", "k", 0);

    // Without the grant the call returns permission and opens the unknown-sources settings screen
    // for the app's own package.
    assertEquals("permission", host.call("updateInstall", "{}").getJSONObject("data").getString("result"));
    Intent screen = host.startedActivities().get(0);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.getAction());
    assertEquals(Uri.parse("package:com.evdetia.personalvault.paid"), screen.getData());

    // With installs allowed, the call starts a session owned by the paid package. answerInstall
    // then brings up CONFIRM_INSTALL as the next started activity.
    host.allowInstalls();
    assertEquals("started", host.call("updateInstall", "{}").getJSONObject("data").getString("result"));
    List<PackageInstaller.SessionInfo> sessions =
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions();
    assertEquals("com.evdetia.personalvault.paid", sessions.get(0).getAppPackageName());

    host.answerInstall();
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", host.startedActivities().get(0).getAction());
  }
}
