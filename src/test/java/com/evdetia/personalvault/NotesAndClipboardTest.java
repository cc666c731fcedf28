/*
 * Covers note shortcuts and the sensitive clipboard. Pinning adds a shortcut whose intent carries
 * the note id. A launch or a new intent from that shortcut leaves the id to be taken once, and a
 * new intent also raises openedNote. Copied secrets carry the sensitive flag and are cleared only
 * while they are still on the clipboard. Each test launches the host itself, because it needs
 * either the activity or a particular launch intent.
 */
package com.evdetia.personalvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotesAndClipboardTest {
  private final Host host = new Host();

  /**
   * takeOpenedNote empties what it returns; a second take gives "".
   */
  private String takeOpenedNote() throws Exception {
    return host.call("takeOpenedNote", "{}").getJSONObject("data").getString("id");
  }

  @Test
  public void pinnedShortcutCarriesItsNote() throws Exception {
    MainActivity activity = host.launch(null);
    assertTrue(host.call("pinNoteShortcut", "{\"id\":\"n42\",\"label\":\"Bank\"}").getBoolean("success"));
    ShortcutInfo pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
    assertEquals("note-n42", pinned.getId());
    assertEquals("Bank", pinned.getShortLabel().toString());
    // The shortcut id gets the "note-" prefix, while the bare id goes into the intent's noteId
    // extra.
    assertEquals("n42", pinned.getIntent().getStringExtra("noteId"));
    // An empty note id is refused, with success false.
    assertFalse(host.call("pinNoteShortcut", "{\"id\":\"\",\"label\":\"Bank\"}").getBoolean("success"));
  }

  @Test
  public void shortcutTapOpensItsNoteOnce() throws Exception {
    host.launch(Host.noteShortcut("n42"));
    assertEquals("n42", takeOpenedNote());
    assertEquals("", takeOpenedNote());

    // For a shortcut tapped while the app runs, the listener gets one openedNote event, and the id
    // still waits for takeOpenedNote.
    String listener = host.post("addListener", "{\"eventName\":\"openedNote\"}");
    host.open(Host.noteShortcut("n7"));
    assertEquals(1, host.events(listener).size());
    assertEquals("n7", takeOpenedNote());
  }

  @Test
  public void sensitiveClipIsClearedOnlyWhenItIsStillThere() throws Exception {
    ClipboardManager clipboard = host.launch(null).getSystemService(ClipboardManager.class);
    host.call("copySensitive", "{\"text\":\"s3cret\"}");
    ClipData clip = clipboard.getPrimaryClip();
    assertEquals("s3cret", clip.getItemAt(0).getText().toString());
    assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));

    // clearClipboard clears only when onlyIf equals the current text, so a clip that no longer
    // holds the secret is left in place.
    host.call("clearClipboard", "{\"onlyIf\":\"other\"}");
    assertNotNull(clipboard.getPrimaryClip());
    host.call("clearClipboard", "{\"onlyIf\":\"s3cret\"}");
    assertNull(clipboard.getPrimaryClip());
  }
}
