/*
 * The start (./start): launches the app under Robolectric through the Host and reads lines from
 * standard input: a call as `methodName {json options}`, or one of the device actions that the
 * README lists. Prints each script that the bridge sends to the page (replies and events).
 */
package com.evdetia.personalvault;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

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
    host.launch(null);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      String[] words = line.trim().split("\\s+", 2);
      String rest = words.length > 1 ? words[1] : "";
      try {
        switch (words[0]) {
          case "": continue;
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
