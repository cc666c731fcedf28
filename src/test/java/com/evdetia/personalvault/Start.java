/*
 * The start (./start): launches the app under Robolectric through the Host and reads calls from
 * standard input, one a line, as `methodName {json options}`; prints each script that the bridge
 * sends to the page (replies and events) as it arrives.
 */
package com.evdetia.personalvault;

import java.io.BufferedReader;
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
      if (words[0].isEmpty()) continue;
      String id = host.post(words[0], words.length > 1 ? words[1] : "{}");
      // A listener is answered only by its events.
      try {
        if (!words[0].equals("addListener")) host.reply(id);
      } catch (AssertionError unanswered) {
        System.err.println(unanswered.getMessage());
      }
      print();
    }
    host.pump();
    print();
  }

  private void print() {
    List<String> scripts = host.scripts();
    for (; printed < scripts.size(); printed++) System.out.println(scripts.get(printed));
    System.out.flush();
  }
}
