/*
 * The start (./start): launches the app under Robolectric through the Host and reads lines from
 * standard input: a call as `methodName {json options}`, or one of the device actions that the
 * README lists. Prints each script that the bridge sends to the page (replies and events).
 */
package com.evdetia.personalvault;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private final Host host = new Host();
  private int printed;

  @Test
  public void session() throws Exception {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      String[] words = line.trim().split("\\s+", 2);
      String rest = words.length > 1 ? words[1] : "";
      // A share or a shortcut tap may be what launches the app; anything else finds it launched.
      if (!host.running() && !words[0].equals("share") && !words[0].equals("openNote")) host.launch(null);
      try {
        switch (words[0]) {
          case "": continue;
          case "share": host.open(share(new JSONObject(rest))); break;
          case "openNote": host.open(Host.noteShortcut(rest)); break;
          case "shortcuts":
            for (ShortcutInfo pinned : host.activity().getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
              System.out.println("shortcut: " + pinned.getId() + " \"" + pinned.getShortLabel()
                  + "\" noteId=" + pinned.getIntent().getStringExtra("noteId"));
            }
            break;
          case "clipboard":
            ClipData clip = host.activity().getSystemService(ClipboardManager.class).getPrimaryClip();
            System.out.println(clip == null ? "clipboard: empty" : "clipboard: \"" + clip.getItemAt(0).getText()
                + "\" sensitive=" + clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
            break;
          case "touch": host.touch(); break;
          case "promptError": host.failPrompt(Integer.parseInt(rest)); break;
          case "dropKeys": host.keyStore.dropKeys(); break;
          case "consent": host.answerConsent(rest); break;
          case "consentCancel": host.answerConsent(null); break;
          case "gate":
            String[] gate = rest.split("\\s+");
            System.out.println(new UpdateGate(new File(gate[0]), gate[1], 0).url());
            break;
          case "allowInstalls": host.allowInstalls(); break;
          case "installerAnswer": host.answerInstall(); break;
          default: host.post(words[0], rest.isEmpty() ? "{}" : rest);
        }
      } catch (AssertionError | RuntimeException failed) {
        System.err.println(failed);
      }
      settle();
    }
  }

  /** share {"text":…,"subject":…,"files":[{"path":…,"type":…}]}: each file from the sharing app. */
  private Intent share(JSONObject spec) throws Exception {
    JSONArray files = spec.optJSONArray("files");
    List<Uri> uris = new ArrayList<>();
    String type = "text/plain";
    for (int i = 0; files != null && i < files.length(); i++) {
      JSONObject file = files.getJSONObject(i);
      type = i == 0 ? file.getString("type") : "*/*";
      uris.add(host.sharingApp.serve(new File(file.getString("path")), file.getString("type")));
    }
    return Host.share(spec.optString("text", null), spec.optString("subject", null), type, uris);
  }

  /**
   * Runs the main thread and prints what reaches the page, until every call has its reply or
   * nothing has come for 3 s (a call that waits on the person).
   */
  private void settle() throws InterruptedException {
    int seen = printed;
    for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 3000; ) {
      host.pump();
      List<String> scripts = host.scripts();
      for (; printed < scripts.size(); printed++) System.out.println(scripts.get(printed));
      for (Intent started : host.startedActivities()) {
        System.out.println("started activity: " + started.getAction() + " " + started.getData());
      }
      System.out.flush();
      if (host.answered()) return;
      if (printed != seen) {
        seen = printed;
        quiet = System.currentTimeMillis();
      }
      Thread.sleep(5);
    }
  }
}
