/*
 * Checks how shared content is taken in. Text and subject pass through, and readable files from
 * the sharing app come back as name, MIME type and Base64 data; the others are only counted as
 * skipped. A share is held until takeShared, which empties it. A share arriving while the app runs
 * raises the shared event, unless it was replayed from recents. Each test serves its files from
 * its own temporary folder.
 */
package com.evdetia.personalvault;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();
  private final Host host = new Host();

  /** A file that the sharing app serves; null bytes for one that can't be opened. */
  private Uri file(String name, String type, byte[] bytes) throws Exception {
    File file = new File(dir.getRoot(), name);
    if (bytes != null) Files.write(file.toPath(), bytes);
    return host.sharingApp.serve(file, type);
  }

  private JSONObject takeShared() throws Exception {
    return host.call("takeShared", "{}").getJSONObject("data");
  }

  private static void assertFile(JSONObject file, String name, String mime, String data) throws Exception {
    assertEquals(name, file.getString("name"));
    assertEquals(mime, file.getString("mime"));
    assertEquals(data, file.getString("data"));
  }

  @Test
  public void coldStartShareIsTakenOnce() throws Exception {
    // Five URIs are sent: notes.txt, the unopenable gone.png and the URI on the app's own file
    // provider are the three that end up counted as skipped.
    host.launch(Host.share("Wi-Fi: hunter2", "Router", "*/*", Arrays.asList(
        file("photo.png", "image/png", new byte[] {1, 2, 3}),
        file("scan.pdf", "application/pdf", new byte[] {4, 5}),
        file("notes.txt", "text/plain", new byte[] {6}),
        file("gone.png", "image/png", null),
        Uri.parse("content://com.evdetia.personalvault.paid.fileprovider/cache/own.png"))));
    JSONObject shared = takeShared();
    assertEquals("Wi-Fi: hunter2", shared.getString("text"));
    assertEquals("Router", shared.getString("subject"));
    JSONArray files = shared.getJSONArray("files");
    assertEquals(2, files.length());
    // Data is Base64 of the bytes: 1, 2, 3 give AQID and 4, 5 give BAU=.
    assertFile(files.getJSONObject(0), "photo.png", "image/png", "AQID");
    assertFile(files.getJSONObject(1), "scan.pdf", "application/pdf", "BAU=");
    assertEquals(3, shared.getInt("skipped"));

    // A second take finds the share already emptied: empty text and no files.
    JSONObject again = takeShared();
    assertEquals("", again.getString("text"));
    assertEquals(0, again.getJSONArray("files").length());
  }

  @Test
  public void longTextIsCutAndFilesPastTheBudgetAreSkipped() throws Exception {
    Uri small = file("small.png", "image/png", new byte[] {7});
    Uri budget = file("budget.pdf", "application/pdf", new byte[0]);
    // budget.pdf is grown to 30 MiB after it is served, so reading it meets the full size. It is
    // skipped, and the one-byte small.png is kept.
    try (RandomAccessFile thirtyMiB = new RandomAccessFile(new File(dir.getRoot(), "budget.pdf"), "rw")) {
      thirtyMiB.setLength(30 * 1024 * 1024);
    }
    // 200,001 characters go in and 200,000 come out, so text is cut at exactly that length.
    char[] text = new char[200_001];
    Arrays.fill(text, 'x');
    host.launch(Host.share(new String(text), null, "*/*", Arrays.asList(small, budget)));
    JSONObject shared = takeShared();
    assertEquals(200_000, shared.getString("text").length());
    assertEquals(1, shared.getJSONArray("files").length());
    assertFile(shared.getJSONArray("files").getJSONObject(0), "small.png", "image/png", "Bw==");
    assertEquals(1, shared.getInt("skipped"));
  }

  @Test
  public void newShareRaisesTheSharedEventUnlessReplayedFromRecents() throws Exception {
    host.launch(null);
    String listener = host.post("addListener", "{\"eventName\":\"shared\"}");
    // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks an intent replayed from recents; it raises no
    // event. The fresh share that follows raises one and is what takeShared returns.
    host.open(Host.share("old", null, "text/plain", Collections.emptyList())
        .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
    assertEquals(0, host.events(listener).size());
    host.open(Host.share("new", null, "text/plain", Collections.emptyList()));
    assertEquals(1, host.events(listener).size());
    assertEquals("new", takeShared().getString("text"));
  }
}
